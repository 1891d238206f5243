/*
 * Each row is built in code as a single TextView with bold large text, 30px padding and a start
 * drawable. A name that resolves to an Item gets that Item's icon and, when tapped, passes the
 * Item to the selection listener. A name that resolves to no Item shows only its text, and a tap
 * on it does nothing.
 */
package com.jalbevo.lss.fragment.selection;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.item.Item;
import com.jalbevo.lss.utils.ViewUtils;

import java.util.List;

/**
 * a row per item name, with the item's icon where it has one
 */
public class SelectRecyclerViewAdapter extends RecyclerView.Adapter<SelectRecyclerViewAdapter.ItemViewHolder> {
    /**
     * The caller's list is kept by reference, so changes to it need a notify call before the rows
     * update.
     */
    private final List<String> items;
    private final BaseSelectFragment.OnSelectionClickListener clickListener;

    public SelectRecyclerViewAdapter(final List<String> items, final BaseSelectFragment.OnSelectionClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final TextView row = ViewUtils.textView(parent.getContext(), "");
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setTextAppearance(R.style.TextAppearanceBoldLarge);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // setPadding takes raw pixels, so the 30 gives the same pixel spacing on every screen
        // density.
        row.setPadding(30, 30, 30, 30);
        row.setCompoundDrawablePadding(30);
        return new ItemViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
        final String name = items.get(position);
        final TextView row = (TextView) holder.itemView;
        row.setText(name);
        Item.from(name).ifPresent(item -> row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconId(), 0, 0, 0));
        // The Item is looked up again at tap time, and an empty Optional makes the click a no-op.
        row.setOnClickListener(view -> Item.from(name).ifPresent(clickListener::onItemSelection));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ItemViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
