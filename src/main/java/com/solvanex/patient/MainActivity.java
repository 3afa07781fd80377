/*
 * Sets up three bottom tabs, each a TextView paired with a fragment in a shared container, then
 * shows one. mTabViews and mTabs share indexes in adding order (news 0, me 1, home 2), and
 * mCurrent tracks the visible one, -1 before the first select.
 */
package com.solvanex.patient;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solvanex.patient.fragment.HeathMsgFragment;
import com.solvanex.patient.fragment.HomePageFragment;
import com.solvanex.patient.fragment.MyCenterFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen after login: bottom tabs over one fragment container. The tab shown first is the one
 * saved with LocalConfig.saveUserDefaultTab (tab 2 when none was saved).
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private final List<TextView> mTabViews = new ArrayList<>();
    private final List<Fragment> mTabs = new ArrayList<>();
    private int mCurrent = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        addTab(R.id.tab_news, new HeathMsgFragment());
        addTab(R.id.tab_me, new MyCenterFragment());
        addTab(R.id.tab_home, new HomePageFragment());
        // Saved values above 2 are clamped, so a saved 5 opens index 2; after recreation mCurrent
        // restarts at -1, so this tab is shown rather than the one last selected.
        select(Math.min(LocalConfig.getUserDefaultTab(), mTabs.size() - 1));
    }

    private void addTab(int tabViewId, Fragment fragment) {
        TextView tabView = findViewById(tabViewId);
        tabView.setVisibility(View.VISIBLE);
        tabView.setOnClickListener(this);
        mTabViews.add(tabView);
        String tag = String.valueOf(tabViewId);
        // Tags are the tab view ids, so after recreation the fragment manager's restored fragment
        // is reused instead of adding a second copy.
        Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
        if (restored != null) {
            fragment = restored;
        }
        mTabs.add(fragment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (restored == null) {
            transaction.add(R.id.main_content, fragment, tag);
        }
        // commitNow applies the add at once and every fragment starts hidden, so select only has
        // to show one.
        transaction.hide(fragment).commitNow();
    }

    private void select(int index) {
        if (index == mCurrent) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Nothing is hidden on the first call.
        if (mCurrent >= 0) {
            transaction.hide(mTabs.get(mCurrent));
            mTabViews.get(mCurrent).setSelected(false);
        }
        transaction.show(mTabs.get(index)).commit();
        mTabViews.get(index).setSelected(true);
        mCurrent = index;
    }

    @Override
    public void onClick(View v) {
        select(mTabViews.indexOf(v));
    }
}
