/*
 * Shows a vertical list of strings chosen by each subclass and forwards taps to the host activity.
 * onAttach captures the host as the click listener before onCreateView passes it, together with
 * itemsToDisplay(), to the adapter; onDetach clears the field again.
 */
package com.jalbevo.lss.fragment.selection;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbevo.lss.R;
import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.item.Item;

import java.util.List;

public abstract class BaseSelectFragment extends BaseFragment {
    /**
     * Host activity cast in onAttach; null before attach and again after onDetach.
     */
    private OnSelectionClickListener clickListener;

    public interface OnSelectionClickListener {
        void onItemSelection(final Item item);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_selection_list, container, false);

        final RecyclerView recyclerView = view.findViewById(R.id.select_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // itemsToDisplay() is called once per view creation, so the list reflects the subclass's
        // data at that moment.
        recyclerView.setAdapter(new SelectRecyclerViewAdapter(itemsToDisplay(), clickListener));

        return view;
    }

    protected abstract List<String> itemsToDisplay();

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof OnSelectionClickListener) {
            this.clickListener = (OnSelectionClickListener) context;
        } else {
            // Rejects at attach time any host that does not implement OnSelectionClickListener, so
            // the adapter is never handed a missing listener.
            throw new RuntimeException(context.toString() + " must implement OnSelectionClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.clickListener = null;
    }
}
