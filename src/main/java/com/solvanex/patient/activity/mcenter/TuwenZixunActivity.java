/*
 * Shows two swipeable tabs, each a list with an empty-state text, and fills both on every resume
 * from two getMytuwenzixun calls that differ only in their third argument: "1" for the first tab
 * and "2" for the second. BaseActivity's hooks do the setup: set the layout and action bar, find
 * views and wire the pager, take the shared BaseVolley in initData, and attach item clicks.
 * onResume depends on that BaseVolley from initData. Two completion flags hide the spinner once
 * both requests have answered, and an item click passes that row's fields to TuwenDetailsActivity.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.adapter.mycenter.HistoryTuwenAdapter;
import com.solvanex.patient.adapter.mycenter.MyTuwenAdapter;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.TuwenzixunData;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class TuwenZixunActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView myTuwenListView;
    private ListView historyYuyueListView;
    private TextView mTuwenEmptyView;
    private TextView historyEmptyView;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Tab labels by page index. getPageTitle reads this list by the same position as mViewList, so
     * the two lists must stay in the same order.
     */
    private List<String> mTitleList = new ArrayList<>();
    /**
     * Pages for the ViewPager: index 0 is the first list page and index 1 the history page. The
     * pager adapter holds a reference to this same list.
     */
    private List<View> mViewList = new ArrayList<>();
    private LayoutInflater mInflater;
    private View tuwenView;
    private View historyView;
    /**
     * Replaced by each successful first-request response. onItemClick reads the clicked row from
     * it, so it is the source of the extras passed on.
     */
    private MyTuwenAdapter myTuwenAdapter;
    private HistoryTuwenAdapter historyTuwenAdapter;
    private TextView title;
    private ImageView leftBtn;
    private ImageView barBottomLine;
    private View mTitleBar;

    private BaseVolley volley;

    private ProgressBar mProgressBar;
    /**
     * Set by either callback of the matching request and never cleared here. The spinner is hidden
     * only once both this flag and isFinish2 are true.
     */
    private boolean isFinish1 = false;
    private boolean isFinish2 = false;

    @Override
    public void setContentView() {
        // initActionBar looks up bar views inside this layout, so it has to run after the layout
        // is set.
        setContentView(R.layout.activity_yuyuejiuzhen);
        initActionBar();
    }

    @Override
    public void findIDs() {
        mProgressBar = (ProgressBar) findViewById(R.id.loading);
        // On API 23 and later the spinner gets the loading_api23 drawable; lower levels keep the
        // layout's default.
        if (Build.VERSION.SDK_INT > 22) {
            Drawable spinnerDrawbale = getApplicationContext().getResources().getDrawable(R.drawable.loading_api23);
            mProgressBar.setIndeterminateDrawable(spinnerDrawbale);
        }
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.vp_view);

        mInflater = LayoutInflater.from(this);
        // Both pages inflate the same layout with no parent, so each has its own list and empty
        // view. The pager adds them to its container later, in instantiateItem.
        tuwenView = mInflater.inflate(R.layout.view_yuyuejiuzhen, null);
        myTuwenListView = (ListView) tuwenView.findViewById(R.id.time_chuzhen_listview);
        mTuwenEmptyView = (TextView) tuwenView.findViewById(R.id.empty_view);

        historyView = mInflater.inflate(R.layout.view_yuyuejiuzhen, null);
        historyYuyueListView = (ListView) historyView.findViewById(R.id.time_chuzhen_listview);
        historyEmptyView = (TextView) historyView.findViewById(R.id.empty_view);

        mViewList.add(tuwenView);
        mViewList.add(historyView);
        mTitleList.add("图文咨询");
        mTitleList.add("历史预约");
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(1)));
        // setupWithViewPager rebuilds the tabs from the adapter's getPageTitle, so the labels
        // shown come from mTitleList through the adapter.
        MyPagerAdapger myPagerAdapger = new MyPagerAdapger(mViewList);
        mViewPager.setAdapter(myPagerAdapger);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(myPagerAdapger);//给Tabs设置适配器
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    @Override
    public void initData() {
        // onResume calls through this instance, so initData must have run before the first
        // onResume.
        volley = BaseVolley.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both requests start together without waiting for each other, and their answers can
        // arrive in either order, so every callback checks both flags. Example: if the second
        // answers first, isFinish2 becomes true while isFinish1 is still false, so the spinner
        // stays; when the first then answers, both are true and it is hidden.
        volley.getMytuwenzixun(0, 20, "1", new BaseVolley.ResponseListener<TuwenzixunData[]>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request leaves its page unchanged but still counts as finished, so the
                // spinner can go away.
                Utils.showToast(TuwenZixunActivity.this, "请求失败", 1000);
                isFinish1 = true;
                if (isFinish1 && isFinish2) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponse(Result<TuwenzixunData[]> response) {
                // Only a success result with non-null data builds a fresh adapter from the
                // returned array. Any other result shows the response msg in the empty view and
                // hides the list, so exactly one of the two is visible.
                if (response.data != null && response.isSuccess()) {
                    myTuwenAdapter = new MyTuwenAdapter(TuwenZixunActivity.this, response.data);
                    myTuwenListView.setAdapter(myTuwenAdapter);
                    mTuwenEmptyView.setVisibility(View.GONE);
                    myTuwenListView.setVisibility(View.VISIBLE);
                } else {
                    mTuwenEmptyView.setText(response.msg);
                    mTuwenEmptyView.setVisibility(View.VISIBLE);
                    myTuwenListView.setVisibility(View.GONE);
                }
                isFinish1 = true;
                if (isFinish1 && isFinish2) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
        volley.getMytuwenzixun(0, 20, "2", new BaseVolley.ResponseListener<TuwenzixunData[]>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(TuwenZixunActivity.this, "请求失败", 1000);
                isFinish2 = true;
                if (isFinish1 && isFinish2) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponse(Result<TuwenzixunData[]> response) {
                // Same rule for the history page: a new adapter on success with data, otherwise
                // the msg in its empty view.
                if (response.data != null && response.isSuccess()) {
                    historyTuwenAdapter = new HistoryTuwenAdapter(TuwenZixunActivity.this, response.data);
                    historyYuyueListView.setAdapter(historyTuwenAdapter);
                    historyEmptyView.setVisibility(View.GONE);
                    historyYuyueListView.setVisibility(View.VISIBLE);
                } else {
                    historyEmptyView.setText(response.msg);
                    historyEmptyView.setVisibility(View.VISIBLE);
                    historyYuyueListView.setVisibility(View.GONE);
                }
                isFinish2 = true;
                if (isFinish1 && isFinish2) {
                    mProgressBar.setVisibility(View.GONE);
                }

            }
        });

    }

    @Override
    public void setListener() {
        // Both lists share this activity as listener, and onItemClick tells them apart by
        // comparing the parent view.
        myTuwenListView.setOnItemClickListener(this);
        historyYuyueListView.setOnItemClickListener(this);
    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("我的预约");
        leftBtn = (ImageView) findViewById(R.id.bar_left_image);
        leftBtn.setVisibility(View.VISIBLE);
        // Taps go to this activity's onClick, which finishes the screen when the id is
        // bar_left_image.
        leftBtn.setOnClickListener(this);
        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
        mTitleBar = findViewById(R.id.m_action_bar);
        mTitleBar.setBackgroundColor(getResources().getColor(R.color.color_white));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bar_left_image) {
            finish();
        }

    }

    /**
     * Serves a fixed list of views that are already inflated. Each page's key object is the view
     * itself, added to the container when the pager asks for that position.
     */
    class MyPagerAdapger extends PagerAdapter {

        private List<View> mViewList;

        public MyPagerAdapger(List<View> viewList) {
            mViewList = viewList;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view as its key, so plain identity is the match test.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Reads the enclosing activity's mTitleList by the same position used for the views.
            return mTitleList.get(position);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Picks the adapter by which list was clicked. Each branch copies the clicked row's
        // start_time, doctor_name, status and cid into extras under those same string keys, then
        // starts TuwenDetailsActivity.
        if (parent == myTuwenListView) {
            Intent tuwenIntent = new Intent(this, TuwenDetailsActivity.class);
            tuwenIntent.putExtra("start_time", myTuwenAdapter.getItem(position).start_time);
            tuwenIntent.putExtra("doctor_name", myTuwenAdapter.getItem(position).doctor_name);
            tuwenIntent.putExtra("status", myTuwenAdapter.getItem(position).status);
            tuwenIntent.putExtra("cid", myTuwenAdapter.getItem(position).cid);
            startActivity(tuwenIntent);
        } else if (parent == historyYuyueListView) {
            Intent historyIntent = new Intent(this, TuwenDetailsActivity.class);
            historyIntent.putExtra("start_time", historyTuwenAdapter.getItem(position).start_time);
            historyIntent.putExtra("doctor_name", historyTuwenAdapter.getItem(position).doctor_name);
            historyIntent.putExtra("status", historyTuwenAdapter.getItem(position).status);
            historyIntent.putExtra("cid", historyTuwenAdapter.getItem(position).cid);
            startActivity(historyIntent);
        }
    }
}
