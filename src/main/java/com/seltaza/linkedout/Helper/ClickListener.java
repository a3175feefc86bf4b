package com.seltaza.linkedout.Helper;

import android.view.View;

/**
 * Row taps reported by RecyclerTouchListener, with the tapped row view and its adapter position.
 */
public interface ClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
