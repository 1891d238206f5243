/*
 * Shows the vacation menu and passes taps to the host's ClickListener, which the base class sets
 * on attach. The balance row sends Item.VACATION_BALANCE and the apply row sends
 * Item.APPLY_VACATION, and the host acts on the item.
 */
package com.jalbevo.lss.fragment.composite;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbevo.lss.R;
import com.jalbevo.lss.item.Item;

public class VacationFragment extends BaseCompositeFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vacation, container, false);
        view.findViewById(R.id.vacation_balance).setOnClickListener((i) -> clickListener.onItemClick(Item.VACATION_BALANCE));
        view.findViewById(R.id.apply_vacation).setOnClickListener((i) -> clickListener.onItemClick(Item.APPLY_VACATION));
        return view;
    }

}
