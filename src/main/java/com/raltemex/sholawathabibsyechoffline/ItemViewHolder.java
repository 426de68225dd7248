/*
 * Makes the binding's root the holder's item view and keeps the binding, so its typed view fields
 * are reached through the holder.
 */
package com.raltemex.sholawathabibsyechoffline;

import android.support.v7.widget.RecyclerView;

import com.raltemex.sholawathabibsyechoffline.databinding.ItemBinding;

/**
 * Holds one dashboard item and its binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ItemBinding binding;

    public ItemViewHolder(ItemBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
