/*
 * Shows the client-visit menu. A tap on the site row is forwarded as Item.SITE_VISIT and a tap on
 * the operation row as Item.OPERATION_VISIT. Both go to the host's ClickListener, which the base
 * class sets on attach.
 */
package com.jalbevo.lss.fragment.composite;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbevo.lss.R;
import com.jalbevo.lss.item.Item;

public class ClientVisitFragment extends BaseCompositeFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_client_visit, container, false);
        view.findViewById(R.id.site).setOnClickListener((i) -> clickListener.onItemClick(Item.SITE_VISIT));
        view.findViewById(R.id.operation).setOnClickListener((i) -> clickListener.onItemClick(Item.OPERATION_VISIT));
        return view;
    }
}
