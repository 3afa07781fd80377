/*
 * Shows a list screen inside a fragment: onCreateView inflates the layout and keeps its ListView,
 * then onViewCreated builds a MyChanPinListAdapter from the host activity and attaches it. The
 * fragment gives the adapter no data, so what the list shows comes from the adapter itself.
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

public class ChanPinFragment extends BaseFragment {
      MyChanPinListAdapter myChanPinListAdapter;
      ListView lv_chanpin;

      @Override
      public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
          View view=getLayoutInflater().inflate(R.layout.fragment_chanpin,container,false);
          InitView(view);
          return view;
      }

      private void InitView(View view) {

          lv_chanpin=(ListView)view.findViewById(R.id.lv_chanpin);
      }

      @Override
      public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
          super.onViewCreated(view, savedInstanceState);
          InitData();
      }

      /**
       * Runs from onViewCreated, after onCreateView has called InitView, so lv_chanpin is already
       * set when the adapter is attached.
       */
      private void InitData() {
          myChanPinListAdapter=new MyChanPinListAdapter(getActivity());
          lv_chanpin.setAdapter(myChanPinListAdapter);
      }
  }
