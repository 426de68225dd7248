/*
 * Receives a click on an item's view along with its holder.
 */
package com.raltemex.sholawathabibsyechoffline;

import android.view.View;

public interface ItemClickListener {

    void onItemClick(View view, ItemViewHolder holder);
}
