package com.raltemex.sholawathabibsyechoffline;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltemex.sholawathabibsyechoffline.databinding.ItemBinding;

/**
 * Shows one item per entry of R.array.activity_000_titles, each with the placeholder image.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final Context context;
    private final ItemClickListener listener;
    private final DashboardContract contract;
    private final String[] titles;
    private final int ratioWidth;
    private final int ratioHeight;

    /**
     * @param owner       the dashboard, which handles item taps and says how items are bound
     * @param aspectRatio the image width to height, for example "16:9"
     */
    public <T extends ItemClickListener & DashboardContract> DashboardAdapter(Context context, T owner, String aspectRatio) {
        this.context = context;
        this.listener = owner;
        this.contract = owner;
        this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
        String[] ratio = aspectRatio.split(":");
        this.ratioWidth = Integer.parseInt(ratio[0]);
        this.ratioHeight = Integer.parseInt(ratio[1]);
        // Each position keeps its own id, so that each item gets its own transition names.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(context), parent, false);
        final ItemViewHolder holder = new ItemViewHolder(binding);

        // The image is about one column wide (the item decoration takes a little of that) and as
        // high as the aspect ratio makes that width.
        RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
        int columns = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
        binding.itemImage.getLayoutParams().height = parent.getMeasuredWidth() / columns * ratioHeight / ratioWidth;

        binding.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickState.count++;
                // A tap is ignored while an earlier one is still being handled.
                if (ClickState.locked) {
                    return;
                }
                ClickState.locked = true;
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        contract.getItemBindingUtils().bindItem(holder.binding, titles[position], R.drawable.item_image_placeholder);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
