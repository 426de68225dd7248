/*
 * A Glide module that makes Glide prefer decoding images as ARGB_8888 bitmaps, with full color and
 * alpha, and registers no components of its own.
 */
package com.raltemex.sholawathabibsyechoffline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // No components of its own: Glide's defaults stay.
    }
}
