package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.content.Context;

import com.solvanex.patient.data.CityData;

/** City names of the regional list; the chosen city stays marked. */
public class CityAdapter extends NameListAdapter<CityData> {
    public CityAdapter(Context context, CityData[] datas) {
        // This layout shows the activated state, so the chosen row stays marked when the list is
        // in single-choice mode.
        super(context, datas, android.R.layout.simple_list_item_activated_1);
    }

    @Override
    protected String nameOf(CityData item) {
        return item.name;
    }
}
