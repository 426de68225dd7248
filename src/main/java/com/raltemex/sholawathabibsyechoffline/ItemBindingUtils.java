/*
 * Single-method contract that puts a title and an image resource id into an ItemBinding's views.
 */
package com.raltemex.sholawathabibsyechoffline;

import com.raltemex.sholawathabibsyechoffline.databinding.ItemBinding;

/**
 * Binds the content of a dashboard item into its views.
 */
public interface ItemBindingUtils {

    void bindItem(ItemBinding binding, String title, int imageResId);
}
