/*
 * Lists each hospital's hospital_name in the plain one-line row of NameListAdapter, with no
 * activated state.
 */
package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.content.Context;

import com.solvanex.patient.data.HospitalData;

/** Hospitals of a city or a search. */
public class HospitalAdapter extends NameListAdapter<HospitalData> {
    public HospitalAdapter(Context context, HospitalData[] datas) {
        super(context, datas, android.R.layout.simple_list_item_1);
    }

    @Override
    protected String nameOf(HospitalData item) {
        return item.hospital_name;
    }
}
