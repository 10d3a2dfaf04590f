/*
 * Main screen with a sliding menu of Local files and Remote files and one placeholder for the
 * shown fragment. getFragment makes fragments lazily by tag and caches them, and menu clicks
 * detach the shown fragment and attach another. The static instance and fileURLtoEdit let other
 * classes reach the activity, and the progress dialog methods post their work to the UI thread.
 */
package org.obnevan.xscribus.gui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.HashMap;

import org.obnevan.xscribus.R;
import org.obnevan.xscribus.Util;
import org.obnevan.xscribus.interfaces.ISortable;

import com.slidingmenu.lib.SlidingMenu;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements AdapterView.OnItemClickListener
{
    /**
     * Set to each newly created activity so other classes, such as the editor fragment, can reach
     * it; null before the first onCreate.
     */
    public static MainActivity instance = null;

    static final int MENU_SORT_BY_NAME = 1;
    static final int MENU_RELOAD = 2;

    /**
     * Empty until another class sets it; the editor fragment loads whatever it holds when its view
     * is made.
     */
    public String fileURLtoEdit = "";
    public SlidingMenu mMenu;

    private ProgressDialog mDialog;
    private final HashMap<String, Fragment> mFragmentsByTag = new HashMap<String, Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.main);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mMenu = (SlidingMenu) findViewById(R.id.slidingmenu);
        ListView menuList = (ListView) findViewById(R.id.menu_list);
        menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] { getString(R.string.LocalFiles), getString(R.string.RemoteFiles) }));
        menuList.setOnItemClickListener(this);

        // Opens on the local grid; getFragment both makes it and adds it.
        getFragment("mobileworldlocal");
    }

    /** The fragment with this tag, made and added on first use; it becomes Util.currentTag. */
    public Fragment getFragment(String tag)
    {
        // Set on every call, cached or new, so it names the last tag asked for, which is not
        // necessarily the fragment on screen.
        Util.currentTag = tag;
        Fragment fragment = mFragmentsByTag.get(tag);
        if (fragment == null)
        {
            if (tag.equals("mobileworld5"))
            {
                fragment = new XScribusEditorFragment();
            }
            else
            {
                XScribusVidiGridFragment grid = new XScribusVidiGridFragment();
                grid.init(tag, this);
                fragment = grid;
            }
            // Cached before the add is committed; the commit runs later, so findFragmentByTag may
            // not see the fragment until the main thread runs the transaction.
            mFragmentsByTag.put(tag, fragment);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_placeholder, fragment, tag).commit();
        }
        return fragment;
    }

    /** The sliding menu's Local files / Remote files. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.detach(getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder));
        // Position 0 is Local files and any other position is Remote files; if getFragment has to
        // make the fragment, its own add transaction is committed before this one.
        ft.attach(getFragment(position == 0 ? "mobileworldlocal" : "mobileworldremote"));
        ft.commit();
        mMenu.showAbove();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_SORT_BY_NAME, Menu.NONE, R.string.sortby_name);
        menu.add(Menu.NONE, MENU_RELOAD, Menu.NONE, R.string.reload);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // Home toggles the sliding menu; sort needs the shown fragment to be ISortable, and reload
        // is chosen by the tag, so it expects a grid fragment whenever currentTag contains local.
        if (item.getItemId() == android.R.id.home)
            mMenu.toggle();
        else if (item.getItemId() == MENU_SORT_BY_NAME && current instanceof ISortable)
            ((ISortable) current).sortBy(VideoListAdapter.SORT_BY_TITLE);
        else if (item.getItemId() == MENU_RELOAD && Util.currentTag.contains("local"))
            ((XScribusVidiGridFragment) current).goToLocalDir();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /** Shows the progress dialog with this message; may be called from any thread. */
    public void showProgressDialog(final String message)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // One dialog is made and reused, so a later show only changes its message.
                if (mDialog == null)
                    mDialog = new ProgressDialog(MainActivity.this);
                mDialog.setMessage(message);
                mDialog.show();
            }
        });
    }

    public void hideProgressDialog()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Hiding before any show does nothing.
                if (mDialog != null)
                    mDialog.dismiss();
            }
        });
    }
}
