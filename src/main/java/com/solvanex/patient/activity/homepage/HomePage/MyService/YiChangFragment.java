/*
 * Inflates fragment_yichang and fills its ListView with a MyChanPinListAdapter built from the host
 * activity.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvanex.patient.R;
import com.solvanex.patient.adapter.MyService.MyChanPinListAdapter;
import com.solvanex.patient.fragment.BaseFragment;

/**
 * The third tips page, beside ChanPinFragment and DingShiFragment: a list backed by
 * MyChanPinListAdapter.
 */
public class YiChangFragment extends BaseFragment {
    ListView lv_yichang;

    MyChanPinListAdapter myChanPinListAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = getLayoutInflater().inflate(R.layout.fragment_yichang, container, false);
        lv_yichang = (ListView) view.findViewById(R.id.lv_yichang);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has run by now, so lv_yichang is set; getActivity() supplies the adapter's
        // context.
        myChanPinListAdapter = new MyChanPinListAdapter(getActivity());
        lv_yichang.setAdapter(myChanPinListAdapter);
    }
}
