/*
 * Robolectric tests that drive MainActivity through its local and remote file grids. A local
 * AppServer, started once per class on a free port over a temporary folder, receives the app's
 * HTTP requests because setUp makes it the JVM's HTTP proxy; this install's remote files live in a
 * server folder named by Installation.id. waitUntil pumps the main looper between polls so that
 * work posted there can run, and small helpers read the grid's adapter, its titles and the items
 * of the newest alert dialog.
 */
package org.obnevan.xscribus.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obnevan.xscribus.Installation;
import org.obnevan.xscribus.Media;
import org.obnevan.xscribus.R;
import org.obnevan.xscribus.Util;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class XScribusTest
{
    private static File sServerFolder;
    private static AppServer sServer;

    private File mFolder;
    private File mUserFolder;

    @BeforeClass
    public static void startServer() throws Exception
    {
        sServerFolder = Files.createTempDirectory("appserver").toFile();
        // Port 0 lets the system pick a free port, which getPort reports.
        sServer = new AppServer(0, sServerFolder);
    }

    @AfterClass
    public static void stopServer()
    {
        sServer.stop();
    }

    @Before
    public void setUp()
    {
        // Reset for every test because some tests move the proxy port; HttpURLConnection reads
        // these properties for each new connection, so a change reroutes later requests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
        mFolder = new File(Environment.getExternalStorageDirectory(), "XScribus");
        mFolder.mkdirs();
        // The server keeps each user's files in a folder of that user's name, and here that name
        // is this install's id.
        mUserFolder = new File(sServerFolder, Installation.id(RuntimeEnvironment.getApplication()));
        mUserFolder.mkdirs();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception
    {
        // Up to 1000 rounds of about 10 ms each, so about ten seconds, after which the final
        // assert fails if the condition is still false.
        for (int i = 0; i < 1000 && !condition.call(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Points the app's proxy at a port where no server listens. */
    private static void pointAtNoServer() throws Exception
    {
        // Binding port 0 and closing the socket leaves a port with no listener, so connections to
        // it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
    }

    private static GridView grid(MainActivity activity)
    {
        return (GridView) activity.findViewById(android.R.id.list);
    }

    private static VideoListAdapter adapter(MainActivity activity)
    {
        return (VideoListAdapter) grid(activity).getAdapter();
    }

    /** Starts the app and waits until the grid holds count items. */
    private static MainActivity start(int count) throws Exception
    {
        // setup runs the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grid is null until the fragment transaction has run, hence the null check.
        waitUntil(() -> grid(activity) != null && adapter(activity).getCount() == count);
        return activity;
    }

    private static MainActivity startRemote(int count) throws Exception
    {
        // start(0) needs the local grid to hold no items first.
        MainActivity activity = start(0);
        ((ListView) activity.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        // The tag check makes sure the remote fragment was asked for, since the grid found by id
        // could still be the local one.
        waitUntil(() -> Util.currentTag.equals("mobileworldremote") && grid(activity) != null && adapter(activity).getCount() == count);
        return activity;
    }

    private static String[] titles(MainActivity activity)
    {
        String[] titles = new String[adapter(activity).getCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = adapter(activity).getItem(i).getTitle();
        return titles;
    }

    /** Runs the action and returns the entries of the dialog that it opens. */
    private static CharSequence[] options(Runnable action) throws Exception
    {
        // Kept so the wait ends only on a new dialog, not on the one already shown.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    private static CharSequence[] tapOptions(MainActivity activity, int position) throws Exception
    {
        return options(() -> grid(activity).performItemClick(null, position, position));
    }

    private static void waitForEditor(MainActivity activity, String url) throws Exception
    {
        // Waits for both the editor fragment and its view, since adding the fragment is committed
        // asynchronously.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("mobileworld5") != null && activity.getSupportFragmentManager().findFragmentByTag("mobileworld5").getView() != null);
        // The fragment's view is expected to be a ViewGroup whose first child is the WebView.
        WebView editor = (WebView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("mobileworld5").getView()).getChildAt(0);
        assertEquals(url, shadowOf(editor).getLastLoadedUrl());
    }

    @Test
    public void startListsTheLocalFolder() throws Exception
    {
        new File(mFolder, "a.txt").createNewFile();
        new File(mFolder, "b c.txt").createNewFile();
        String[] titles = titles(start(2));
        // Listing order is not asserted, so the titles are sorted first.
        Arrays.sort(titles);
        assertArrayEquals(new String[] { "a.txt", "b c.txt" }, titles);
    }

    @Test
    public void missingFolderIsMadeAndToastsZeroLocalFiles() throws Exception
    {
        // The folder is still empty here, so delete removes it; the test expects the app to make
        // it again.
        mFolder.delete();
        start(0);
        waitUntil(() -> "0 Local files".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mFolder.isDirectory());
    }

    @Test
    public void reloadShowsProgressAndListsTheFolderAgain() throws Exception
    {
        MainActivity activity = start(0);
        waitUntil(() -> "0 Local files".equals(ShadowToast.getTextOfLatestToast()));
        new File(mFolder, "new.txt").createNewFile();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_RELOAD);
        // The progress dialog must be the latest dialog right after the click, before the reload
        // finishes.
        assertEquals(ProgressDialog.class, ShadowDialog.getLatestDialog().getClass());
        waitUntil(() -> adapter(activity).getCount() == 1);
    }

    @Test
    public void tapMoreAndLongPressOpenLocalOptionsThenShare() throws Exception
    {
        new File(mFolder, "a.txt").createNewFile();
        MainActivity activity = start(1);
        // A local item's options in order: 0 Edit, 1 Share, 2 Delete.
        CharSequence[] local = new CharSequence[] { "Edit", "Share", "Delete", "Cancel" };
        assertArrayEquals(local, tapOptions(activity, 0));
        // Two more ways to reach the same options: the more button's popup with its first item,
        // and a long press whose dialog's first item opens them.
        assertArrayEquals(local, options(() ->
        {
            adapter(activity).getView(0, null, grid(activity)).findViewById(R.id.item_more).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        }));
        assertArrayEquals(local, options(() ->
        {
            grid(activity).getChildAt(0).performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }));

        // Item 1 is Share: it should start a chooser around an ACTION_SEND of the file's file URI
        // with any type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(Uri.parse("file://" + new File(mFolder, "a.txt").getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void localDeleteRemovesTheFileAndReloads() throws Exception
    {
        new File(mFolder, "a.txt").createNewFile();
        new File(mFolder, "b.txt").createNewFile();
        MainActivity activity = start(2);
        // The location is read before the delete, while item 0 is still there.
        String location = adapter(activity).getItem(0).getLocation();
        tapOptions(activity, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The wait covers both the file's removal and the reload down to one item.
        waitUntil(() -> !new File(location).exists() && adapter(activity).getCount() == 1);
    }

    @Test
    public void sortByNameOrdersTheGrid() throws Exception
    {
        for (String name : new String[] { "b.txt", "C.txt", "a.txt" })
            new File(mFolder, name).createNewFile();
        MainActivity activity = start(3);
        // A case-sensitive reverse sort first gives b.txt, a.txt, C.txt; only a title sort that
        // ignores case then yields a.txt, b.txt, C.txt, because case-sensitive ascending order
        // would put C.txt first.
        adapter(activity).sort((item1, item2) -> item2.getTitle().compareTo(item1.getTitle()));
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SORT_BY_NAME);
        assertArrayEquals(new String[] { "a.txt", "b.txt", "C.txt" }, titles(activity));
    }

    @Test
    public void rotationSwitchesBetweenListAndGrid() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> grid(controller.get()) != null);
        assertEquals(Util.convertDpToPx(10), grid(controller.get()).getVerticalSpacing());
        // Adds the landscape qualifier; after the configuration change the spacing is expected to
        // go from 10 dp to 20 dp.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(Util.convertDpToPx(20), grid(controller.get()).getVerticalSpacing());
    }

    @Test
    public void setItemToUpdateReplacesTheItemWithTheSameLocation() throws Exception
    {
        new File(mFolder, "a.txt").createNewFile();
        new File(mFolder, "b.txt").createNewFile();
        MainActivity activity = start(2);
        XScribusVidiGridFragment fragment = (XScribusVidiGridFragment) activity.getFragment("mobileworldlocal");
        // Same location as item 1 with a new title; Media keeps only location and title, so the
        // other arguments do not matter.
        Media renamed = new Media(activity, adapter(activity).getItem(1).getLocation(), 0l, 100l, 0, null, "renamed", "artist", "genre", "album", 200, 300, "");
        // The calls run on another thread while waitUntil pumps the main looper, so work they post
        // there can run; the test waits for that thread to end.
        Thread updater = new Thread(() ->
        {
            try
            {
                fragment.setItemToUpdate(renamed);
                fragment.await();
            } catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        updater.start();
        waitUntil(() -> !updater.isAlive());
        // Still two items, because the item is replaced in place, not added.
        assertEquals(2, adapter(activity).getCount());
        assertEquals("renamed", adapter(activity).getItem(1).getTitle());
    }

    @Test
    public void remoteGridListsDecodedNamesAndEditsWithoutUpload() throws Exception
    {
        // A space, a percent sign and an ampersand check that listed names are decoded for
        // display.
        new File(mUserFolder, "a b.txt").createNewFile();
        new File(mUserFolder, "c%d&e.txt").createNewFile();
        MainActivity activity = startRemote(2);
        assertArrayEquals(new String[] { "a b.txt", "c%d&e.txt" }, titles(activity));
        // After the menu click the menu list is expected to be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.menu_list).getVisibility());

        assertArrayEquals(new CharSequence[] { "Edit", "Download", "Delete", "Cancel" }, tapOptions(activity, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The server encodes names with URLEncoder, so the space becomes a plus and a b.txt
        // becomes a+b.txt.
        String link = "http://files.appserver.example/runxx/" + mUserFolder.getName() + "/a+b.txt";
        waitForEditor(activity, link);
        assertEquals(link, activity.fileURLtoEdit);
    }

    @Test
    public void noServerToastsZeroRemoteFiles() throws Exception
    {
        // With no server every request fails, and the remote grid should toast zero files.
        pointAtNoServer();
        startRemote(0);
        waitUntil(() -> "0 Remote files".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadSavesTheBytesAndShowsTheLocalGrid() throws Exception
    {
        // A CRLF inside the text checks that the bytes are saved unchanged.
        Files.write(new File(mUserFolder, "a b.txt").toPath(), "hello\r\nworld".getBytes());
        MainActivity activity = startRemote(1);
        tapOptions(activity, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File saved = new File(mFolder, "a b.txt");
        // After a download the app is expected to show the local grid again.
        waitUntil(() -> Util.currentTag.equals("mobileworldlocal") && grid(activity) != null && adapter(activity).getCount() == 1);
        assertEquals("hello\r\nworld", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void downloadWithoutContentLengthSavesTheBytes() throws Exception
    {
        new File(mUserFolder, "a.txt").createNewFile();
        MainActivity activity = startRemote(1);
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange ->
        {
            // A length of 0 makes the JDK server send a chunked body with no Content-Length.
            // user.php is answered with files and every other path with chunked, which becomes the
            // download's bytes.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write((exchange.getRequestURI().getPath().endsWith("user.php") ? "files" : "chunked").getBytes());
            exchange.close();
        });
        chunked.start();
        // Switched only after the remote listing came from AppServer, so later requests, user.php
        // included, go to this server.
        System.setProperty("http.proxyPort", String.valueOf(chunked.getAddress().getPort()));
        tapOptions(activity, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File saved = new File(mFolder, "a.txt");
        waitUntil(() -> Util.currentTag.equals("mobileworldlocal") && saved.exists());
        chunked.stop(0);
        assertEquals("chunked", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void remoteDeleteRemovesTheFileFromTheServer() throws Exception
    {
        File stored = new File(mUserFolder, "a b.txt");
        stored.createNewFile();
        new File(mUserFolder, "c.txt").createNewFile();
        MainActivity activity = startRemote(2);
        tapOptions(activity, 0);
        // Item 2 is Delete for remote items too, and the other file must stay.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitUntil(() -> !stored.exists() && adapter(activity).getCount() == 1);
        assertTrue(new File(mUserFolder, "c.txt").exists());
    }

    @Test
    public void editLocalUploadsTheFileAndShowsTheEditor() throws Exception
    {
        Files.write(new File(mFolder, "x y&z.txt").toPath(), "text".getBytes());
        MainActivity activity = start(1);
        // The first edit has no server: the upload should show and then hide an Uploading dialog
        // and open no editor.
        pointAtNoServer();
        tapOptions(activity, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && "Uploading".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()) && !ShadowDialog.getLatestDialog().isShowing());
        // Extra time and a looper idle let any late work run, so a missing editor is not just a
        // slow one.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("mobileworld5"));

        // Back to the real server: the same edit now uploads and opens the editor on the file's
        // link, where x y&z.txt is encoded as x+y%26z.txt, and the server stores the text under
        // the decoded name.
        System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
        tapOptions(activity, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String link = "http://files.appserver.example/runxx/" + mUserFolder.getName() + "/x+y%26z.txt";
        waitForEditor(activity, link);
        assertEquals(link, activity.fileURLtoEdit);
        assertEquals("text", new String(Files.readAllBytes(new File(mUserFolder, "x y&z.txt").toPath())));
    }
}
