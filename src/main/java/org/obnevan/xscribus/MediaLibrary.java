/*
 * Lazily made process-wide instance that keeps a list of Handlers that callers add and remove; the
 * shown code only stores them.
 */
package org.obnevan.xscribus;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

public class MediaLibrary
{
    private static MediaLibrary instance;

    private final ArrayList<Handler> mUpdateHandler = new ArrayList<Handler>();

    public synchronized static MediaLibrary getInstance(Context context)
    {
        if (instance == null)
            instance = new MediaLibrary();
        return instance;
    }

    public void addUpdateHandler(Handler handler)
    {
        mUpdateHandler.add(handler);
    }

    public void removeUpdateHandler(Handler handler)
    {
        // Removes only the first equal entry, so a Handler added twice needs two removes.
        mUpdateHandler.remove(handler);
    }
}
