/*
 * Holds an adapter for the GridView with id android.R.id.list, so the adapter can be set before or
 * after the fragment's view exists.
 */
package org.obnevan.xscribus.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/** A fragment whose adapter is shown in the GridView android.R.id.list of its view. */
public class GridFragment extends Fragment
{
    private ListAdapter mAdapter;

    public void setListAdapter(ListAdapter adapter)
    {
        mAdapter = adapter;
        // Before the view is made, getView is null and the adapter is only kept; onViewCreated
        // applies it then and registers the grid for context menus.
        if (getView() != null)
            ((GridView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
    }

    public ListAdapter getListAdapter()
    {
        return mAdapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        GridView grid = (GridView) view.findViewById(android.R.id.list);
        grid.setAdapter(mAdapter);
        registerForContextMenu(grid);
    }
}
