/*
 * Shows the about-us screen by inflating its layout unattached, so the fragment manager adds it,
 * while BaseFragment supplies the host listener checks.
 */
package com.jalbevo.lss.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbevo.lss.R;

public class AboutUsFragment extends BaseFragment {

	@Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }
}
