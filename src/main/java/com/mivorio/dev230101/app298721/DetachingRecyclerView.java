/*
 * A RecyclerView that clears its adapter when it is removed from its window, so a detached list no
 * longer keeps that adapter.
 */
package com.mivorio.dev230101.app298721;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views while null replaces the
        // adapter.
        swapAdapter(null, true);
    }
}
