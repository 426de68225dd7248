package com.raltemex.sholawathabibsyechoffline;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.bumptech.glide.Glide;
import com.raltemex.sholawathabibsyechoffline.databinding.ItemBinding;

/**
 * Sets the item title and loads the item image through Glide, with a plain colour shown until
 * the image is loaded.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bindItem(ItemBinding binding, String title, int imageResId) {
        binding.itemTitle.setText(title);
        Glide.with(binding.getRoot().getContext())
                .load(imageResId)
                .placeholder(new ColorDrawable(Color.LTGRAY))
                .into(binding.itemImage);
    }
}
