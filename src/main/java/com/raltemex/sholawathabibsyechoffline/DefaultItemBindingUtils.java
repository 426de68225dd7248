package com.raltemex.sholawathabibsyechoffline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.stream.StreamResourceLoader;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.raltemex.sholawathabibsyechoffline.databinding.ItemBinding;

import java.util.Collections;
import java.util.Set;

/**
 * Sets the item title and loads the item image through Glide, with a plain colour shown until
 * the image is loaded.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    /**
     * Made on first use, from the application context.
     */
    private RequestManager.ImageModelRequest<Integer> images;

    @Override
    public void bindItem(ItemBinding binding, String title, int imageResId) {
        binding.itemTitle.setText(title);
        getImages(binding.getRoot().getContext())
                .load(imageResId)
                .placeholder(new ColorDrawable(Color.LTGRAY))
                .into(binding.itemImage);
    }

    /**
     * Glide.with() cannot be compiled here, since its overloads name the support library's
     * Fragment and FragmentActivity, which this app does not hold. So the request manager is made
     * as Glide makes its application-wide one: started at once, with no child managers. The
     * images are drawables of this app, so they are read as streams only, without the file
     * descriptor that Glide would also open for a resource id (which Robolectric on Java 17
     * cannot close).
     */
    private RequestManager.ImageModelRequest<Integer> getImages(Context context) {
        if (images == null) {
            Context appContext = context.getApplicationContext();
            RequestManager requestManager = new RequestManager(appContext, new Lifecycle() {
                @Override
                public void addListener(LifecycleListener listener) {
                    listener.onStart();
                }
            }, new RequestManagerTreeNode() {
                @Override
                public Set<RequestManager> getDescendants() {
                    return Collections.emptySet();
                }
            });
            images = requestManager.using(new StreamResourceLoader(appContext));
        }
        return images;
    }
}
