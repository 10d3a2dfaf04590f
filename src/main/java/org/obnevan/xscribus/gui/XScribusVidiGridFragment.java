/*
 * Shows a grid of files taken either from a folder under external storage or from a
 * per-installation list fetched over HTTP, and lets the user edit, share, download or delete an
 * item. updateList picks the source from Util.currentTag and runs doReadlocalDir or
 * doReadremoteDir on background threads. Those threads post each Media to the adapter through
 * runOnUiThread. Tapping an item opens an options dialog whose choices call editfile, sharefile,
 * downloadfile or deletefile, mostly off the UI thread; edit and download end by swapping the
 * fragment shown in MainActivity. A weak handler, registered with MediaLibrary while the fragment
 * is resumed, and a two-party barrier let other threads ask for a list reload or a single-item
 * update and wait for it.
 */
package org.obnevan.xscribus.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.obnevan.xscribus.DatabaseManager;
import org.obnevan.xscribus.Installation;
import org.obnevan.xscribus.Media;
import org.obnevan.xscribus.MediaLibrary;
import org.obnevan.xscribus.R;
import org.obnevan.xscribus.ThumbnailerManager;
import org.obnevan.xscribus.Util;
import org.obnevan.xscribus.WeakHandler;
import org.obnevan.xscribus.interfaces.ISortable;

@SuppressWarnings("deprecation")
public class XScribusVidiGridFragment extends GridFragment implements ISortable
{

    /**
     * Set in onCreate to the most recently created fragment; getinstance hands it to other
     * classes.
     */
    private static XScribusVidiGridFragment instance = null;

    final protected static int UPDATE_ITEM = 0;

    /**
     * Two parties meet here: updateItem on the handler thread and a caller of await. The caller
     * therefore blocks until the adapter has applied mItemToUpdate.
     */
    protected final CyclicBarrier mBarrier = new CyclicBarrier(2);

    private VideoListAdapter mVideoAdapter;
    private MediaLibrary mMediaLibrary;
    private ThumbnailerManager mThumbnailerManager;
    protected Media mItemToUpdate;
    protected TextView mTextViewNomedia;
    protected final static String ACTION_SCAN_START = "org.obnevan.xscribus.gui.ScanStart";
    protected final static String ACTION_SCAN_STOP = "org.obnevan.xscribus.gui.ScanStop";
    /**
     * Only set by init; the server paths pass it to Installation.id to get the identifier sent
     * with every request.
     */
    public Context mContext;

    /**
     * Registered with MediaLibrary in onResume and removed in onPause, so update messages from the
     * library only arrive while the fragment is resumed.
     */
    private Handler mHandler = new VideoListHandler(this);

    private static final int GRID_STRETCH_MODE = GridView.STRETCH_COLUMN_WIDTH;

    private static final int LIST_STRETCH_MODE = GridView.STRETCH_COLUMN_WIDTH;

    /**
     * Grid geometry in dp, converted to pixels with Util.convertDpToPx before hasSpaceForGrid and
     * updateViewMode use it.
     */
    private static final int GRID_ITEM_WIDTH_DP = 156;
    private static final int GRID_HORIZONTAL_SPACING_DP = 20;
    private static final int GRID_VERTICAL_SPACING_DP = 20;

    /**
     * The horizontal list spacing is handed to the GridView as a pixel value without conversion;
     * with zero the unit makes no difference.
     */
    private static final int LIST_HORIZONTAL_SPACING_DP = 0;
    private static final int LIST_VERTICAL_SPACING_DP = 10;

    /**
     * Static, so it outlives a single fragment. Every Media added by a directory read is appended
     * here, and goToLocalDir replaces it with an empty list.
     */
    private static List<Media> prevMedia = null;

    /**
     * Call before onCreate, which strips spaces from the tag, and before any server call that
     * needs the context.
     */
    public void init(String tag, Context context)
    {
        mGridTag = tag;
        mContext = context;
    }

    private Thread localDirThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (prevMedia == null)
            prevMedia = new ArrayList<Media>();

        // Removes all spaces, e.g. "my grid" becomes "mygrid". The field starts as an empty
        // string, so this does not fail if init was never called.
        mGridTag = mGridTag.replaceAll(" ", "");

        mVideoAdapter = new VideoListAdapter(getActivity(), this);
        mMediaLibrary = MediaLibrary.getInstance(getActivity());
        setListAdapter(mVideoAdapter);

        instance = this;

    }

    public static XScribusVidiGridFragment getinstance()
    {
        return instance;
    }

    private ProgressDialog pgDialog;

    /**
     * Clears the adapter, the empty-text label and prevMedia, then shows a non-cancelable progress
     * dialog. Only its Cancel button or the end of the background read closes it.
     */
    public void goToLocalDir()
    {
        mVideoAdapter.clear();
        setListAdapter(mVideoAdapter);
        mTextViewNomedia.setText("");
        prevMedia = new ArrayList<Media>();

        // Interrupts the previous read thread, if any, before the reference is replaced by the new
        // one.
        if (localDirThread != null)
            localDirThread.interrupt();

        pgDialog = new ProgressDialog(getActivity());
        pgDialog.setMessage(getResources().getString(R.string.loading) + " ...");
        pgDialog.setCancelable(false);
        pgDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Both this button and the read thread may dismiss the dialog; resetting the field
                // to null lets whichever runs second skip the dismiss.
                if (pgDialog != null)
                {
                    try
                    {
                        pgDialog.dismiss();
                    } catch (Exception e)
                    {
                    }
                    pgDialog = null;
                }

            }
        });
        pgDialog.show();

        localDirThread = new Thread()
        {
            public void run()
            {
                // The read is skipped once the fragment is detached, because doReadlocalDir needs
                // getActivity for its contexts and UI posts.
                if (mVideoAdapter != null && getActivity() != null)
                {
                    doReadlocalDir();
                }

                if (pgDialog != null)
                {
                    try
                    {
                        pgDialog.dismiss();
                    } catch (Exception e)
                    {
                    }
                    pgDialog = null;
                }
            }
        };
        localDirThread.start();

    }

    private String mGridTag = "";

    /**
     * mRootNode and mCurrentNode are filled lazily by doReadlocalDir. mFiles is rebuilt on each
     * read as the root, the last visited node, and then every listed entry whose name does not
     * start with a dot.
     */
    private File mCurrentNode = null;
    private File mLastNode = null;
    private File mRootNode = null;
    private ArrayList<File> mFiles = new ArrayList<File>();

    /**
     * Runs on a worker thread. It lists the current folder and posts one Media per entry to the
     * adapter on the UI thread, with MainActivity's progress dialog shown during the scan.
     */
    protected void doReadlocalDir()
    {
        MainActivity.instance.showProgressDialog(getString(R.string.loading));

        // Cleared on the UI thread because adapter and view changes must not be made from the
        // worker thread.
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    mVideoAdapter.clear();
                    mTextViewNomedia.setText("");
                } catch (Exception e)
                {
                }
            }
        });

        try
        {

            // Creates the folder on first use so that listFiles below has a directory to read;
            // mkdir creates only the last path level.
            File folder = new File(Environment.getExternalStorageDirectory().toString() + "/XScribus");
            if (!folder.exists())
                folder.mkdir();

            if (mRootNode == null)
                mRootNode = new File(Environment.getExternalStorageDirectory().toString() + "/XScribus");

            if (mCurrentNode == null)
                mCurrentNode = mRootNode;

            mLastNode = mCurrentNode;

            // listFiles returns null when the path is not a readable directory; the null check
            // below turns that into an empty listing.
            File[] files = mCurrentNode.listFiles();

            mFiles.clear();
            // Root and last node come first, so when the current node is the root the list starts
            // with the same folder twice.
            mFiles.add(mRootNode);
            mFiles.add(mLastNode);

            int count = 0;
            if (files != null)
            {

                for (int i = 0; i < files.length; i++)
                {
                    // Each entry, hidden or not, becomes a Media keyed by its absolute path, with
                    // the file name as its title; the other arguments are fixed values.
                    final Media media = new Media(getActivity().getApplicationContext(), files[i].getAbsoluteFile().toString(), 0l, 100l, 0, null, files[i].getName(), "artist", "genre", "album", 200, 300, "http://uuuuuuuu");
                    count++;
                    // Items are posted one by one. The adapter and prevMedia are changed only on
                    // the UI thread, in the order in which the files were listed.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            mVideoAdapter.add(media);
                            mVideoAdapter.notifyDataSetChanged();
                            prevMedia.add(media);
                        }

                    });
                    // Dot-prefixed names still appear in the grid but are kept out of mFiles.
                    if (!files[i].getName().substring(0, 1).equals("."))
                        mFiles.add(files[i]);
                }
            }

            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    setListAdapter(mVideoAdapter);
                }
            });

            // Both branches hide the dialog; only an empty or unreadable folder also shows a toast
            // that starts with "0 ".
            if (count > 0)
                MainActivity.instance.hideProgressDialog();
            else
            {
                MainActivity.instance.hideProgressDialog();

                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            Toast.makeText(getActivity(), "0 " + getResources().getString(R.string.LocalFiles), Toast.LENGTH_LONG).show();
                        } catch (Exception e)
                        {
                        }
                    }
                });
            }
        } catch (Exception e)
        {
            // Any failure ends here with the dialog hidden, including getActivity returning null
            // once the fragment is detached.
            e.printStackTrace();
            MainActivity.instance.hideProgressDialog();
        }
    }

    /**
     * Worker-thread counterpart of doReadlocalDir. It asks the server for this installation's host
     * name, fetches that host's file list, and posts one Media per entry.
     */
    protected void doReadremoteDir()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                MainActivity.instance.showProgressDialog(getString(R.string.loading));
            }
        });

        String identifier = Installation.id(mContext);

        // The first response becomes a subdomain in the second request's URL. An empty or failed
        // answer therefore changes the host of every later call.
        String serverticket = "http://www.appserver.example/community/user.php?username=" + identifier;
        String myServerhost = Util.getResponse(serverticket);
        // Collapses a ten-pipe run into one five-pipe separator before the split below, so two
        // adjacent separators do not yield an empty entry.
        String allfiles = Util.getResponse("http://" + myServerhost + ".appserver.example/community/listfiles.php?username=" + identifier + "&tipo=3").replace("||||||||||", "|||||");

        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                mVideoAdapter.clear();
                mTextViewNomedia.setText("");
            }
        });

        int count = 0;
        try
        {
            // Responses of five characters or fewer count as no files. For example, "a|||||b"
            // splits into the two entries "a" and "b".
            if (allfiles.length() > 5)
            {
                List<String> remoteFiles = new ArrayList<String>(Arrays.asList(allfiles.split("\\|\\|\\|\\|\\|")));
                for (int i = 0; i < remoteFiles.size(); i++)
                {

                    System.out.println("xxzz ---> " + remoteFiles.get(i));

                    // The whole string is the location, and the title is the URL-decoded last path
                    // segment, e.g. ".../my%20file" gives "my file". A malformed escape makes
                    // decode throw, which stops the loop in the catch below.
                    final Media media = new Media(getActivity().getApplicationContext(), remoteFiles.get(i), 0l, 100l, 0, null, URLDecoder.decode(remoteFiles.get(i).substring(remoteFiles.get(i).lastIndexOf("/") + 1), "UTF-8"), "artist", "genre", "album", 200, 300, "http://uuuuuuuu");
                    count++;
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            mVideoAdapter.add(media);
                            mVideoAdapter.notifyDataSetChanged();
                            prevMedia.add(media);
                        }

                    });

                }

            }

            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    setListAdapter(mVideoAdapter);
                }
            });

            if (count > 0)
                MainActivity.instance.hideProgressDialog();
            else
            {
                MainActivity.instance.hideProgressDialog();

                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {

                        try
                        {
                            Toast.makeText(getActivity(), "0 " + getResources().getString(R.string.RemoteFiles), Toast.LENGTH_LONG).show();
                        } catch (Exception e)
                        {
                        }
                    }
                });
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            MainActivity.instance.hideProgressDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must contain a GridView with android.R.id.list, which updateViewMode and
        // hasSpaceForGrid look up.
        View v = inflater.inflate(R.layout.xscribus_video_grid, container, false);

        mTextViewNomedia = (TextView) v.findViewById(R.id.textview_nomedia);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Loads the initial contents as soon as the view exists.
        updateList();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mMediaLibrary.removeUpdateHandler(mHandler);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Passes the stored playback times and a fixed folder path to the adapter before it
        // redraws.
        HashMap<String, Long> times = DatabaseManager.getInstance(getActivity()).getVideoTimes(getActivity());
        mVideoAdapter.setLastMedia("/XScribus", times);
        mVideoAdapter.notifyDataSetChanged();
        mMediaLibrary.addUpdateHandler(mHandler);

        // Layout is recomputed on every resume, since the screen width may have changed while the
        // fragment was paused.
        updateViewMode();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Resetting breaks the barrier, so a thread blocked in await gets BrokenBarrierException
        // instead of waiting forever.
        mBarrier.reset();
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                mVideoAdapter.clear();

                mTextViewNomedia.setText("");
            }
        });
    }

    /**
     * A grid needs room for two items, both side paddings and one spacing. Example at density 2:
     * items of 312 px each, spacing of 40 px and no padding give 664 px. A 720 px wide screen then
     * gets the grid and a 640 px one the list. Without an activity the answer is true.
     */
    private boolean hasSpaceForGrid(View v)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            final GridView grid = (GridView) v.findViewById(android.R.id.list);
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            final int itemWidth = Util.convertDpToPx(GRID_ITEM_WIDTH_DP);
            final int horizontalspacing = Util.convertDpToPx(GRID_HORIZONTAL_SPACING_DP);
            final int minWidth = (2 * itemWidth) + grid.getPaddingLeft() + grid.getPaddingRight() + horizontalspacing;
            return (minWidth < outMetrics.widthPixels);
        }
        return true;
    }

    private void updateViewMode()
    {

        if (getView() == null || getActivity() == null)
            return;

        final GridView gv = (GridView) getView().findViewById(android.R.id.list);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // widthPixels/100 is integer division, then scaled by density cubed and halved. A 720 px
        // screen at density 2 gives 7 * 8 / 2 = 28 px. A 1080 px screen at density 3 gives 10 * 27
        // / 2 = 135, which the next line clamps to 100.
        int sidePadding = (int) (((outMetrics.widthPixels / 100) * Math.pow(outMetrics.density, 3)) / 2);
        sidePadding = Math.max(0, Math.min(100, sidePadding));
        gv.setPadding(sidePadding, gv.getPaddingTop(), sidePadding, gv.getPaddingBottom());

        // A tap opens the options dialog for that position.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("xxzz", " onItemClick id " + id);
                openFile(position, false);
            }
        });

        if (hasSpaceForGrid(getView()))
        {
            gv.setNumColumns(GridView.AUTO_FIT);
            gv.setStretchMode(GRID_STRETCH_MODE);
            gv.setHorizontalSpacing(Util.convertDpToPx(GRID_HORIZONTAL_SPACING_DP));
            gv.setVerticalSpacing(Util.convertDpToPx(GRID_VERTICAL_SPACING_DP));
            gv.setColumnWidth(Util.convertDpToPx(GRID_ITEM_WIDTH_DP));
            // The adapter's list-mode flag follows the layout chosen here, and the else branch
            // sets it to true.
            mVideoAdapter.setListMode(false);
        }
        else
        {
            gv.setNumColumns(1);
            gv.setStretchMode(LIST_STRETCH_MODE);
            gv.setHorizontalSpacing(LIST_HORIZONTAL_SPACING_DP);
            gv.setVerticalSpacing(Util.convertDpToPx(LIST_VERTICAL_SPACING_DP));
            mVideoAdapter.setListMode(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Other orientation values leave the layout as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            updateViewMode();
    }

    /**
     * Runs on a worker thread. A link without the marker checked here is a local path: it is
     * uploaded under its URL-encoded file name, and the server reply with two tokens removed
     * becomes MainActivity.fileURLtoEdit. A link with the marker is stored as is. Afterwards the
     * back stack is emptied and the placeholder's fragment is swapped.
     */
    protected void editfile(String link)
    {

        if (!link.contains("runxx/"))
        {
            try
            {

                Uri fileUri = Uri.parse("file://" + link);
                final File uploadFile = new File(fileUri.getPath());

                if (uploadFile.exists() == false)
                {

                }
                // Only the last segment is encoded, e.g. "/a/my file" gives "my+file", since
                // URLEncoder turns spaces into plus signs.
                final String filename = URLEncoder.encode(link.substring(link.lastIndexOf("/") + 1), "UTF-8");

                MainActivity.instance.showProgressDialog(getString(R.string.uploading));

                Log.d("xxzz", "subiendo");

                String identifier = Installation.id(mContext);

                String serverticket = "http://www.appserver.example/community/user.php?username=" + identifier;
                String myServerhost = Util.getResponse(serverticket);
                String remoteFile = Util.uploadFile("http://" + myServerhost + ".appserver.example/community/upload.php?username=" + identifier, filename, identifier, uploadFile).replace("OKFILE", "").replace("---", "");

                MainActivity.instance.fileURLtoEdit = remoteFile;

            } catch (Exception e)
            {

                // A failed upload hides the dialog and returns before the fragment switch, so
                // fileURLtoEdit keeps its previous value.
                MainActivity.instance.hideProgressDialog();
                return;
            }
        }
        else
        {
            MainActivity.instance.fileURLtoEdit = link;
        }

        try
        {
            final Fragment current = MainActivity.instance.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);

            // Pops one entry for each counted back-stack entry before replacing the visible
            // fragment.
            for (int i = 0; i < MainActivity.instance.getSupportFragmentManager().getBackStackEntryCount(); ++i)
            {
                MainActivity.instance.getSupportFragmentManager().popBackStack();
            }

            FragmentTransaction ft = MainActivity.instance.getSupportFragmentManager().beginTransaction();
            // Detach and attach keep both fragments in the manager; only the fragment shown in the
            // placeholder changes.
            ft.detach(current);
            ft.attach(MainActivity.instance.getFragment("mobileworld5"));
            ft.commit();
            MainActivity.instance.mMenu.showAbove();

        } catch (Exception e)
        {
        }
    }

    /**
     * Worker-thread download. The URL is built from the server host, this installation's
     * identifier and the link's last segment. The body is stored in the app folder under the
     * decoded name, and MainActivity then switches to another fragment.
     */
    protected void downloadfile(String link)
    {

        String identifier = Installation.id(mContext);

        String filename = link.substring(link.lastIndexOf("/") + 1);
        String serverticket = "http://www.appserver.example/community/user.php?username=" + identifier;
        String myServerhost = Util.getResponse(serverticket);
        String urltodownload = "http://" + myServerhost + ".appserver.example/downloadsxxx/" + identifier + "/" + filename;

        // The segment stays encoded in the URL but is decoded for the local name, e.g. "my%20file"
        // becomes "my file".
        String filedownloaded = URLDecoder.decode(filename);

        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                MainActivity.instance.showProgressDialog(getString(R.string.downloading));
            }
        });

        try
        {

            // Create a new file and specify the file name and directory.
            File folder = new File(Environment.getExternalStorageDirectory().toString() + "/XScribus");
            if (!folder.exists())
                folder.mkdir();
            // keep only the last path segment so the decoded name cannot leave the folder
            File dest_file = new File(Environment.getExternalStorageDirectory().toString() + "/XScribus/", new File(filedownloaded).getName());

            URL u = new URL(urltodownload);
            URLConnection conn = u.openConnection();
            // The value is -1 when the server sends no length, which selects the read-to-end
            // branch below.
            int contentLength = conn.getContentLength();

            DataInputStream stream = new DataInputStream(u.openStream());

            byte[] buffer;
            try
            {
                if (contentLength >= 0)
                {
                    // With a known length, readFully throws EOFException if the stream ends early,
                    // which the IOException handler catches.
                    buffer = new byte[contentLength];
                    stream.readFully(buffer);
                }
                else
                {
                    // no Content-Length (e.g. chunked transfer): read to the end
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    Util.copy(stream, bytes);
                    buffer = bytes.toByteArray();
                }
            } finally
            {
                stream.close();
            }

            // Replaces any existing file of the same name.
            DataOutputStream fos = new DataOutputStream(new FileOutputStream(dest_file));
            try
            {
                fos.write(buffer);
                fos.flush();
            } finally
            {
                fos.close();
            }
            // The dialog is hidden before the fragment switch is posted to the UI thread.
            MainActivity.instance.hideProgressDialog();
            try
            {

                MainActivity.instance.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            final Fragment current = MainActivity.instance.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);

                            for (int i = 0; i < MainActivity.instance.getSupportFragmentManager().getBackStackEntryCount(); ++i)
                            {
                                MainActivity.instance.getSupportFragmentManager().popBackStack();
                            }

                            FragmentTransaction ft = MainActivity.instance.getSupportFragmentManager().beginTransaction();
                            ft.detach(current);
                            ft.attach(MainActivity.instance.getFragment("mobileworldlocal"));
                            ft.commit();

                            MainActivity.instance.mMenu.showAbove();
                        } catch (Exception e)
                        {
                        }
                    }
                });

            } catch (Exception e)
            {
            }

        } catch (FileNotFoundException e)
        {
            // Both failure handlers only log the error and hide the dialog; no fragment switch
            // happens.
            e.printStackTrace();
            MainActivity.instance.hideProgressDialog();

        } catch (IOException e)
        {
            e.printStackTrace();
            MainActivity.instance.hideProgressDialog();
        }
    }

    protected void sharefile(String link)
    {
        Log.d("xxzz", "share link " + link);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        Uri fileUri = Uri.parse("file://" + link);
        sharingIntent.setType("*/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(sharingIntent, getActivity().getResources().getString(R.string.menu_share)));
    }

    /**
     * Links with the marker are removed on the server by posting the file name; all other links
     * are deleted from local storage. In both cases the list is reloaded afterwards, even after a
     * failure.
     */
    protected void deletefile(String link)
    {
        Log.d("xxzz", "delete link " + link);
        if (link.contains("runxx/"))
        {

            try
            {
                String identifier = Installation.id(mContext);
                String serverticket = "http://www.appserver.example/community/user.php?username=" + identifier;
                String myServerhost = Util.getResponse(serverticket);
                String filename = link.substring(link.lastIndexOf("/") + 1);

                Util.postForm("http://" + myServerhost + ".appserver.example/community/remove.php?username=" + identifier, filename, identifier);

            } catch (Exception e)
            {

            }
            updateList();
        }
        else
        {
            try
            {
                // File.delete reports failure by returning false rather than throwing, so the
                // catch only sees errors such as a SecurityException.
                new File(link).delete();
            } catch (Exception e)
            {
                Log.e("mobilewordxxzz", e.getMessage());
            }

            updateList();
        }

    }

    /**
     * position must be valid for the current adapter. The dialog is built on the UI thread, and
     * each choice maps to a handler by its index.
     */
    protected void openFile(int position, Boolean download)
    {
        final Media item = (Media) getListAdapter().getItem(position);

        // An empty tag counts as local, so a tap made before any source was chosen shows the local
        // options.
        if (Util.currentTag.isEmpty())
            Util.currentTag = "local";

        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (Util.currentTag.contains("local"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getResources().getString(R.string.options) + ":");
                    // Indices 0 to 3 are edit, share, delete and cancel; the switch below depends
                    // on this order.
                    builder.setItems(new CharSequence[] { getActivity().getResources().getString(R.string.editfile), getActivity().getResources().getString(R.string.sharefile), getActivity().getResources().getString(R.string.deletefile), getActivity().getResources().getString(R.string.cancel) }, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The 'which' argument contains the index position
                            // of the selected item

                            switch (which)
                            {
                            case 0:
                            {
                                // Edit and delete make network or disk calls, so they run on new
                                // threads. Share only starts an activity, so it stays on the UI
                                // thread.
                                Thread thread1 = new Thread()
                                {
                                    public void run()
                                    {
                                        editfile(item.getLocation());
                                    }
                                };
                                thread1.start();
                                break;
                            }
                            case 1:
                            {
                                sharefile(item.getLocation());
                                break;

                            }
                            case 2:
                            {

                                Thread thread2 = new Thread()
                                {
                                    public void run()
                                    {
                                        deletefile(item.getLocation());
                                    }
                                };
                                thread2.start();
                                break;
                            }
                            case 3:
                            {
                                break;
                            }
                            }

                        }
                    });
                    builder.create().show();
                }
                if (Util.currentTag.contains("remote"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getActivity().getResources().getString(R.string.options) + ":");
                    // Remote order is edit, download, delete and cancel, matching cases 0 to 3
                    // below; download runs on its own thread like edit and delete.
                    builder.setItems(new CharSequence[] { getActivity().getResources().getString(R.string.editfile), getActivity().getResources().getString(R.string.downloadfile), getActivity().getResources().getString(R.string.deletefile), getActivity().getResources().getString(R.string.cancel) }, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                            switch (which)
                            {
                            case 0:
                            {
                                Thread thread1 = new Thread()
                                {
                                    public void run()
                                    {
                                        editfile(item.getLocation());
                                    }
                                };
                                thread1.start();
                                break;
                            }
                            case 1:
                            {
                                Thread thread2 = new Thread()
                                {
                                    public void run()
                                    {
                                        downloadfile(item.getLocation());
                                    }
                                };
                                thread2.start();

                                break;

                            }
                            case 2:
                            {
                                Thread thread3 = new Thread()
                                {
                                    public void run()
                                    {
                                        deletefile(item.getLocation());
                                    }
                                };
                                thread3.start();
                                break;
                            }
                            case 3:
                            {
                                break;
                            }
                            }

                        }
                    });
                    builder.create().show();
                }
            }

        });

    }

    /**
     * Every context choice opens the same options dialog, whichever menu item was picked, and
     * always reports the choice as handled.
     */
    private boolean handleContextItemSelected(MenuItem menu, int position)
    {

        openFile(position, true);

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {

        MenuInflater inflater = getActivity().getMenuInflater();
        if (Util.currentTag.contains("local"))
        {
            inflater.inflate(R.menu.localfiles_list, menu);
        }
        if (Util.currentTag.contains("remote"))
        {
            inflater.inflate(R.menu.remotefiles_list, menu);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menu)
    {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menu.getMenuInfo();
        // handleContextItemSelected always returns true, so the call to super is never reached.
        return handleContextItemSelected(menu, info.position) ? true : super.onContextItemSelected(menu);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onContextPopupMenu(View anchor, final int position)
    {
        // Before Honeycomb there is no PopupMenu, so a long click opens the registered context
        // menu instead.
        if (!Util.isHoneycombOrLater())
        {
            anchor.performLongClick();
        }
        else
        {
            PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);

            if (Util.currentTag.contains("local"))
            {
                popupMenu.getMenuInflater().inflate(R.menu.localfiles_list, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        return handleContextItemSelected(item, position);
                    }
                });
                popupMenu.show();
            }

            if (Util.currentTag.contains("remote"))
            {
                popupMenu.getMenuInflater().inflate(R.menu.remotefiles_list, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        return handleContextItemSelected(item, position);
                    }
                });
                popupMenu.show();
            }

        }
    }

    /**
     * Runs on the handler thread after setItemToUpdate. After updating the item it waits at the
     * barrier for the thread that called await; interruption or a broken barrier is ignored.
     */
    private void updateItem()
    {
        mVideoAdapter.update(mItemToUpdate);
        try
        {
            mBarrier.await();
        } catch (InterruptedException ignored)
        {
        } catch (BrokenBarrierException ignored)
        {
        }
    }

    /**
     * Can be called from any thread. The UI thread clears the adapter, and a helper thread then
     * starts the read for the current tag.
     */
    private void updateList()
    {
        MainActivity.instance.runOnUiThread(new Runnable()
        {
            public void run()
            {

                mVideoAdapter.clear();
                setListAdapter(mVideoAdapter);
                Thread t = new Thread()
                {
                    public void run()
                    {

                        // Tags that contain any digit from 1 to 5 skip loading and leave the grid
                        // empty. Otherwise "remote" loads the server list, and every other tag,
                        // including "local", loads the folder.
                        if (mVideoAdapter != null && getActivity() != null && !Util.currentTag.contains("1") && !Util.currentTag.contains("2") && !Util.currentTag.contains("3") && !Util.currentTag.contains("4") && !Util.currentTag.contains("5"))
                        {

                            if (Util.currentTag.contains("local"))
                            {
                                Thread localthread = new Thread()
                                {
                                    public void run()
                                    {

                                        doReadlocalDir();
                                    }
                                };
                                localthread.start();
                            }
                            else

                            if (Util.currentTag.contains("remote"))
                            {
                                Thread remotetthread = new Thread()
                                {
                                    public void run()
                                    {

                                        doReadremoteDir();
                                    }
                                };
                                remotetthread.start();
                            }
                            else
                            {
                                Thread localthread = new Thread()
                                {
                                    public void run()
                                    {

                                        doReadlocalDir();
                                    }
                                };
                                localthread.start();
                            }
                        }

                    }
                };
                t.start();

            }
        });
    }

    @Override
    public void sortBy(int sortby)
    {
        mVideoAdapter.sortBy(sortby);
    }

    /**
     * Stores the item and queues UPDATE_ITEM. A caller that then calls await blocks until
     * updateItem has run.
     */
    public void setItemToUpdate(Media item)
    {
        mItemToUpdate = item;
        mHandler.sendEmptyMessage(UPDATE_ITEM);
    }

    /**
     * Second party of the barrier. It throws BrokenBarrierException if resetBarrier or onDestroy
     * resets the barrier while it is waiting.
     */
    public void await() throws InterruptedException, BrokenBarrierException
    {
        mBarrier.await();
    }

    public void resetBarrier()
    {
        mBarrier.reset();
    }

    public void setThumbnailerManager(ThumbnailerManager thumbnailerManager)
    {
        mThumbnailerManager = thumbnailerManager;
    }

    /**
     * Messages are dropped once getOwner returns null, so a queued message never touches a
     * fragment that is gone.
     */
    private static class VideoListHandler extends WeakHandler<XScribusVidiGridFragment>
    {
        public VideoListHandler(XScribusVidiGridFragment owner)
        {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            XScribusVidiGridFragment fragment = getOwner();
            if (fragment == null)
                return;

            switch (msg.what)
            {
            // Message 100 reloads the whole list, while UPDATE_ITEM refreshes the single stored
            // item.
            case 100:
                fragment.updateList();
                break;
            case UPDATE_ITEM:
                fragment.updateItem();
                break;
            }
        }
    }
}
