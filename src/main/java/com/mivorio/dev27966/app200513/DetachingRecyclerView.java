/*
 * A RecyclerView that, once the normal detach work has run, swaps its adapter for null and removes
 * its views whenever it leaves the window. The three constructors only pass their arguments
 * through to RecyclerView.
 */
package com.mivorio.dev27966.app200513;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Drop the adapter so its views are released once the list leaves the window.
        swapAdapter(null, true);
    }
}
