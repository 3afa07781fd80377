/*
 * Hosts a two-tab radio group that swaps a freshly created HealthFragment or TipsFragment into
 * framelayout_ids. findIDs binds the views and the listener, and initData then checks the health
 * tab, which runs onCheckedChanged and adds the first fragment. Each switch removes the previous
 * fragment, so only one sits in the container at a time.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;

public class MyServiceActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener{

    private RadioGroup rg_myservice;
    private  RadioButton rb_health,rb_tips;
    private TextView title;
    /**
     * Holds the fragment most recently created by onCheckedChanged.
     */
    Fragment fragment = null;//当前fragment
    HealthFragment healthFragment;
    TipsFragment tipsFragment;
    /**
     * The fragment currently in the container; getFragment removes it on the next switch.
     */
    private Fragment mCurrentFragment;


    @Override
    public void setContentView() {
        setContentView(R.layout.activity_myservice);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("我的服务");
        rg_myservice = (RadioGroup) findViewById(R.id.rg_myservice);
        rb_health = (RadioButton) findViewById(R.id.rb_health);
        rb_tips = (RadioButton) findViewById(R.id.rb_tips);
        rg_myservice.setOnCheckedChangeListener(this);
    }

    @Override
    public void initData() {
        rg_myservice.getChildAt(0).setClickable(true);
        // Seeds the current fragment with whatever the container already holds, so the first swap
        // removes it.
        mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.framelayout_ids);
        // Checking the tab fires onCheckedChanged, which adds the first HealthFragment.
        rg_myservice.check(R.id.rb_health);
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_left_image:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_health:
                // A new instance is made on each check, so the previous tab's state is dropped and
                // HealthFragment fetches its data again.
                fragment = new HealthFragment();
                healthFragment = (HealthFragment)fragment;
                getFragment(fragment);
                break;
            case R.id.rb_tips:
                fragment = new TipsFragment();
                tipsFragment = (TipsFragment)fragment;
                getFragment(fragment);
                break;
        }
    }

    /**
     * The parameter shadows the field, so this.mCurrentFragment refers to the fragment being
     * replaced.
     */
    private void getFragment(Fragment mCurrentFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hide and remove the current fragment
        if (this.mCurrentFragment != null) {
            ft.hide(this.mCurrentFragment);
            ft.remove(this.mCurrentFragment);
        }
        // The old fragment's removal and the new one's addition commit together in one
        // transaction.
        ft.add(R.id.framelayout_ids, mCurrentFragment);

        ft.commit();

        // Update current fragment
        this.mCurrentFragment = mCurrentFragment;
    }
}
