/*
 * Connects the item.xml views to three final fields and runs the data binding lifecycle for them.
 * The constructor locates the views with mapBindings, drops the root's layout tag, stores the
 * binding on the root with setRootTag and marks itself dirty. A rebind then only resets the dirty
 * flags, and setVariable rejects every id.
 */
package com.raltemex.sholawathabibsyechoffline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltemex.sholawathabibsyechoffline.R;

/**
 * The binding of layout item.xml, written as the data binding compiler generates it. The layout
 * has no variables or expressions, so there is nothing to execute.
 */
public class ItemBinding extends ViewDataBinding {
    /**
     * Maps each id-bearing view to its slot in the array mapBindings fills; slot 0 is the tagged
     * root.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.item_image, 1);
        sViewsWithIds.put(R.id.item_title, 2);
    }

    public final LinearLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    /**
     * Starts with all bits set, so bindings count as pending even before invalidateAll; only bit
     * 0x1 is used after that.
     */
    private long mDirtyFlags = -1;

    public ItemBinding(DataBindingComponent bindingComponent, View root) {
        // 0 is the number of observed fields, which matches onFieldChange never reporting a
        // change.
        super(bindingComponent, root, 0);
        // The root carries the tag "layout/item_0" and so takes index 0; the other views are
        // found by id.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, null, sViewsWithIds);
        this.itemRoot = (LinearLayout) bindings[0];
        this.itemRoot.setTag(null);
        this.itemImage = (ImageView) bindings[1];
        this.itemTitle = (TextView) bindings[2];
        // Stores this binding on the root view, where DataBindingUtil.getBinding looks for it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        // Schedules executeBindings, which clears the flag again.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.item, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view carrying the root tag the layout compiler set for item.xml is accepted; any
        // other view throws.
        if (!"layout/item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemBinding(bindingComponent, view);
    }
}
