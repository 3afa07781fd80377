/*
 * Inflates the home tab and wires each of its seven entry views to open one screen. Every tap
 * starts a new activity for that screen with no extras, so each screen must work without arguments
 * from here.
 */
package com.solvanex.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.MyYuyueActivity;
import com.solvanex.patient.activity.homepage.HomePage.MyAsk.MyAskQuestion;
import com.solvanex.patient.activity.MyCash.CashMainActivity;
import com.solvanex.patient.activity.homepage.HomePage.MyDoctor.MyDocotr;
import com.solvanex.patient.activity.homepage.HomePage.MyService.MyServiceActivity;
import com.solvanex.patient.activity.homepage.HomePage.DataCollect.MyDevice;

/**
 * Home tab of MainActivity: the entries of the feature screens that nothing else opens, each added
 * when its screen is in the build.
 */
public class HomePageFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Each id must exist in fragment_home. Otherwise findViewById returns null and
        // setOnClickListener throws while the view is being created.
        addEntry(view, R.id.home_yuyue, MyYuyueActivity.class);
        addEntry(view, R.id.home_ascvd, MyAskQuestion.class);
        addEntry(view, R.id.home_cash, CashMainActivity.class);
        addEntry(view, R.id.home_doctors, MyDocotr.class);
        addEntry(view, R.id.home_calendar, MyReportActivity.class);
        addEntry(view, R.id.home_service, MyServiceActivity.class);
        addEntry(view, R.id.home_devices, MyDevice.class);
        return view;
    }

    private void addEntry(View page, int entryId, final Class<?> screen) {
        page.findViewById(entryId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // screen is captured as final so the listener can start it later. getActivity()
                // supplies the hosting activity as the context at the moment of the tap.
                startActivity(new Intent(getActivity(), screen));
            }
        });
    }
}
