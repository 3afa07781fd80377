/*
 * Inflates a layout holding one ListView and, once the view exists, attaches a
 * MyChanPinListAdapter built from the host activity.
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

public class DingShiFragment extends BaseFragment {
    ListView lv_dingshi;

    MyChanPinListAdapter myChanPinListAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

      // Passing false lets the framework attach the returned view to container itself.
      View view =  getLayoutInflater().inflate(R.layout.fragment_dingshi,container,false);

        InitView(view);
        return view;
    }

    private void InitView(View view)
    {
        lv_dingshi = (ListView) view.findViewById(R.id.lv_dingshi);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so lv_dingshi is already bound when the adapter is set.
        InitData();
    }

    private void InitData()
    {
        // Constructed with the host activity only; no list data is handed to the adapter here.
        myChanPinListAdapter = new MyChanPinListAdapter(getActivity());
        lv_dingshi.setAdapter(myChanPinListAdapter);
    }
}
