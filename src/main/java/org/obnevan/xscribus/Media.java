/*
 * Holds a media item's location and title, the two values the grid adapter reads; the constructor
 * accepts many other details of the item but keeps none of them.
 */
package org.obnevan.xscribus;

import android.content.Context;
import android.graphics.Bitmap;

public class Media
{
    private final String mLocation;
    private final String mTitle;

    public Media(Context context, String location, long time, long length, int type, Bitmap picture, String title, String artist, String genre, String album, int width, int height, String artworkURL)
    {
        mLocation = location;
        mTitle = title;
    }

    public String getLocation()
    {
        return mLocation;
    }

    public String getTitle()
    {
        return mTitle;
    }
}
