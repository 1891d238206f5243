/*
 * Base for menu fragments that report a tapped entry as an Item to their host; the host must
 * implement the nested ClickListener, and it is held only between attach and detach.
 */
package com.jalbevo.lss.fragment.composite;

import android.content.Context;

import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.item.Item;

public class BaseCompositeFragment extends BaseFragment {

    protected ClickListener clickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing at attach time means clickListener is set before any view click can use it.
        if (context instanceof ClickListener)
            clickListener = (ClickListener) context;
        else throw new RuntimeException(context.toString() + " must implement ClickListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clickListener = null;
    }

    public interface ClickListener {

        void onItemClick(Item item);
    }
}
