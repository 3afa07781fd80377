/*
 * Adds no behavior to LinearLayoutManager; its one constructor only passes the context on.
 */
package com.cynenix.micms.adapter;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * 列表使用的纵向LinearLayoutManager
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
