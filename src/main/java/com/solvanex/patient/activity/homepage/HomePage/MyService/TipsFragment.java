/*
 * Switches between three child fragments with a RadioGroup: each checked button builds a new
 * instance of its fragment and swaps it into framelayout_ids, removing the one shown before.
 * mCurrentFragment records what is in the container so the next switch can take it out. The
 * listener is set while the view is inflated, and onViewCreated then checks the first button so
 * the first fragment appears.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvanex.patient.R;
import com.solvanex.patient.fragment.BaseFragment;

public class TipsFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup rg_tips;
    // 当前正在显示的fragment
    private Fragment mCurrentFragment;
    /**
     * Holds the fragment built by the latest check; the typed fields below keep the same instance.
     */
    Fragment fragment = null;
    ChanPinFragment chanPinFragment;
    DingShiFragment dingShiFragment;
    YiChangFragment yiChangFragment;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_tips, container, false);
        // Must bind rg_tips and its listener here because onViewCreated uses rg_tips right after.
        InitView(view);
        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rg_tips.getChildAt(1).setClickable(true); // 第二项RadioButton
        // Picks up any fragment already in the container so the first switch removes it instead of
        // stacking on it.
        mCurrentFragment = getChildFragmentManager().findFragmentById(R.id.framelayout_ids);

        // Fires onCheckedChanged, which adds a ChanPinFragment as the initial tab.
        rg_tips.check(R.id.rb_chanpin);


    }
    public void InitView(View view){
        rg_tips=(RadioGroup)view.findViewById(R.id.rg_tips);
        rg_tips.setOnCheckedChangeListener(this);
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // A fresh instance is created on every check, so a tab's earlier fragment state is not
        // reused.
        switch (checkedId){
            case R.id.rb_chanpin:
                fragment = new ChanPinFragment();
                chanPinFragment=(ChanPinFragment)fragment;
                getFragment(fragment);
                break;
            case R.id.rb_dingshi:
                fragment=new DingShiFragment();
                dingShiFragment=(DingShiFragment)fragment;
            getFragment(fragment);
            break;
            case R.id.rb_yichang:
                fragment=new YiChangFragment();
                yiChangFragment=(YiChangFragment)fragment;
                getFragment(fragment);
                break;
        }
    }
    private void getFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // On the first switch with an empty container there is nothing to remove and the new
        // fragment is only added.
        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
            transaction.remove(mCurrentFragment);
        }
        transaction.add(R.id.framelayout_ids, fragment);
        transaction.commit();
        // Recorded right away even though commit runs later, so the next switch removes this
        // fragment.
        mCurrentFragment = fragment;
    }

}
