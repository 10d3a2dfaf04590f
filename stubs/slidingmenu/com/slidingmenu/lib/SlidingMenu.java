/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no registry here serves as a jar.
 * A FrameLayout whose second child, the menu, is shown over the first, the content.
 * Only the calls that XScribus makes are here.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout
{
    public SlidingMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** Hides the menu and shows the content; may be called from any thread. */
    public void showAbove()
    {
        post(new Runnable()
        {
            public void run()
            {
                getChildAt(1).setVisibility(View.GONE);
            }
        });
    }

    public void toggle()
    {
        View menu = getChildAt(1);
        menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
