/*
 * Adapter of Media items for the grid fragment. Each row shows its title, bold when its location
 * is the last media, at the start in list mode and centred otherwise. Its more button passes the
 * row's position to the fragment's popup menu.
 */
package org.obnevan.xscribus.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Comparator;
import java.util.HashMap;

import org.obnevan.xscribus.Media;
import org.obnevan.xscribus.R;

public class VideoListAdapter extends ArrayAdapter<Media>
{
    /**
     * The only value sortBy acts on; other values leave the order as it is.
     */
    public final static int SORT_BY_TITLE = 0;

    private final XScribusVidiGridFragment mFragment;
    private String mLastMedia;
    private boolean mListMode = false;

    public VideoListAdapter(Context context, XScribusVidiGridFragment fragment)
    {
        super(context, 0);
        mFragment = fragment;
    }

    public void sortBy(int sortby)
    {
        if (sortby == SORT_BY_TITLE)
        {
            sort(new Comparator<Media>()
            {
                @Override
                public int compare(Media item1, Media item2)
                {
                    // Case is ignored: b.txt, C.txt, a.txt sort to a.txt, b.txt, C.txt, where
                    // plain compareTo would put C.txt first.
                    return item1.getTitle().compareToIgnoreCase(item2.getTitle());
                }
            });
        }
    }

    /** The item at lastMedia is shown in bold. */
    public void setLastMedia(String lastMedia, HashMap<String, Long> times)
    {
        // Only the location is kept and nothing is redrawn, so the bold shows when rows are next
        // bound.
        mLastMedia = lastMedia;
    }

    public void setListMode(boolean value)
    {
        mListMode = value;
        notifyDataSetChanged();
    }

    /** Replaces the item with the same location. */
    public void update(Media item)
    {
        // Stops at the first match, and with no match the adapter is left as it is; removing and
        // then inserting at i keeps the item's position.
        for (int i = 0; i < getCount(); i++)
        {
            if (getItem(i).getLocation().equals(item.getLocation()))
            {
                remove(getItem(i));
                insert(item, i);
                return;
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // A reused row may hold another item's state, so every field below is set on each bind.
        if (v == null)
            v = LayoutInflater.from(getContext()).inflate(R.layout.video_grid_item, parent, false);

        Media media = getItem(position);
        TextView title = (TextView) v.findViewById(R.id.item_title);
        title.setText(media.getTitle());
        title.setTypeface(null, media.getLocation().equals(mLastMedia) ? Typeface.BOLD : Typeface.NORMAL);
        title.setGravity(mListMode ? Gravity.START : Gravity.CENTER);
        v.findViewById(R.id.item_more).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mFragment.onContextPopupMenu(view, position);
            }
        });
        return v;
    }
}
