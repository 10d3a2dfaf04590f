package org.obnevan.xscribus;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/** A Handler on the main thread that holds its owner weakly. */
public abstract class WeakHandler<T> extends Handler
{
    private final WeakReference<T> mOwner;

    public WeakHandler(T owner)
    {
        super(Looper.getMainLooper());
        mOwner = new WeakReference<T>(owner);
    }

    public T getOwner()
    {
        return mOwner.get();
    }
}
