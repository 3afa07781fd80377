/*
 * Two-tab screen laid out like TuwenZixunActivity: each tab is a list with an empty-state text
 * inside a ViewPager. Here, though, the list adapters are created once in findIDs, and both
 * requests go out from initData rather than on each resume. getMyyuyuejiuzhen is called twice with
 * the same arguments except the third, "1" and "2". Each answer either shows its list with a toast
 * or shows the response msg in place of the list. Two completion flags hide the spinner after both
 * have answered, and a click in the first list opens YuyueDetailsActivity.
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
import com.solvanex.patient.adapter.mycenter.HistoryYuyueAdapter;
import com.solvanex.patient.adapter.mycenter.MyYuyueAdapter;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class YuyuejiuzhenActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView myYuyueListView;
    private ListView historyYuyueListView;
    private View viewMyYuyue;
    private View viewHistoryYuyue;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Tab labels by index. getPageTitle reads this list by the same position as mViewList, so
     * their order must match.
     */
    private List<String> mTitleList = new ArrayList<>();
    private List<View> mViewList = new ArrayList<>();
    private LayoutInflater mInflater;
    private TextView myuyeEmptyView;
    private TextView historyEmptyView;
    private BaseVolley volley;
    private TextView title;
    private ImageView leftBtn;
    private ImageView barBottomLine;
    private View mContentView;
    private View mTitleBar;
    private ProgressBar mProgressBar;
    /**
     * Completion flags for the two requests. The spinner is hidden only when both are true,
     * whether each request ended in success, a failed result or a network error.
     */
    private boolean isFinish1 = false;
    private boolean isFinish2 = false;

    @Override
    public void setContentView() {
        // initActionBar finds its views in this layout, so the layout has to be set first.
        setContentView(R.layout.activity_yuyuejiuzhen);
        initActionBar();
    }

    @Override
    public void findIDs() {
        mContentView = findViewById(R.id.m_content_id);

        mProgressBar = (ProgressBar) findViewById(R.id.loading);
        // API 23 and later get the loading_api23 spinner drawable; lower levels keep the layout's
        // default.
        if (Build.VERSION.SDK_INT > 22) {
            Drawable spinnerDrawbale = getApplicationContext().getResources().getDrawable(R.drawable.loading_api23);
            mProgressBar.setIndeterminateDrawable(spinnerDrawbale);
        }

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.vp_view);

        mInflater = LayoutInflater.from(this);
        // Each page inflates the same layout with no parent, giving it a separate list and empty
        // view that the pager attaches in instantiateItem.
        viewMyYuyue = mInflater.inflate(R.layout.view_yuyuejiuzhen, null);
        myYuyueListView = (ListView) viewMyYuyue.findViewById(R.id.time_chuzhen_listview);
        myuyeEmptyView = (TextView) viewMyYuyue.findViewById(R.id.empty_view);
        // The adapters are created here with only a context, before any request has answered.
        MyYuyueAdapter myYuyueAdapter = new MyYuyueAdapter(this);
        myYuyueListView.setAdapter(myYuyueAdapter);

        viewHistoryYuyue = mInflater.inflate(R.layout.view_yuyuejiuzhen, null);
        historyYuyueListView = (ListView) viewHistoryYuyue.findViewById(R.id.time_chuzhen_listview);
        historyEmptyView = (TextView) viewHistoryYuyue.findViewById(R.id.empty_view);
        HistoryYuyueAdapter historyYuyueAdapter = new HistoryYuyueAdapter(this);
        historyYuyueListView.setAdapter(historyYuyueAdapter);

        mViewList.add(viewMyYuyue);
        mViewList.add(viewHistoryYuyue);
        mTitleList.add("我的预约");
        mTitleList.add("历史预约");
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(1)));
        // setupWithViewPager rebuilds the tabs from getPageTitle, so the visible labels come from
        // mTitleList through this adapter.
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
        // The requests start right after volley is obtained, so they run once per initData call
        // rather than on every resume.
        volley = BaseVolley.getInstance(this);
        // The two requests run independently and may answer in either order. Example: if the
        // second answers first, isFinish2 is true but isFinish1 is false, so the spinner stays
        // until the first answer sets isFinish1.
        volley.getMyyuyuejiuzhen(0, 20, "1", new BaseVolley.ResponseListener<User>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error still marks this request finished, so the spinner is not left showing.
                Utils.showToast(YuyuejiuzhenActivity.this, "请求失败", 1000);
                isFinish1 = true;
                if (isFinish1 && isFinish2) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponse(Result<User> response) {
                // A success result with non-null data hides the empty view and shows the list.
                // Anything else puts response.msg in the empty view and hides the list.
                if (response.data != null && response.isSuccess()) {
                    Utils.showToast(YuyuejiuzhenActivity.this, "请求成功", 1000);
                    myuyeEmptyView.setVisibility(View.GONE);
                    myYuyueListView.setVisibility(View.VISIBLE);
                } else {
                    myuyeEmptyView.setText(response.msg);
                    myuyeEmptyView.setVisibility(View.VISIBLE);
                    myYuyueListView.setVisibility(View.GONE);
                }
                isFinish1 = true;
                if (isFinish1 && isFinish2) {
                    mProgressBar.setVisibility(View.GONE);
                }

            }
        });

        volley.getMyyuyuejiuzhen(0, 20, "2", new BaseVolley.ResponseListener<User>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path for the second request sets only its own flag before checking
                // both.
                Utils.showToast(YuyuejiuzhenActivity.this, "请求失败", 1000);
                isFinish2 = true;
                if (isFinish1 && isFinish2) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponse(Result<User> response) {
                // Same visibility rule as the first request, applied to the history page.
                if (response.data != null && response.isSuccess()) {
                    Utils.showToast(YuyuejiuzhenActivity.this, "请求成功", 1000);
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
        // Both lists share this activity as listener, and onItemClick compares the parent to tell
        // them apart.
        myYuyueListView.setOnItemClickListener(this);
        historyYuyueListView.setOnItemClickListener(this);
    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("我的预约");
        leftBtn = (ImageView) findViewById(R.id.bar_left_image);
        leftBtn.setVisibility(View.VISIBLE);
        // Taps reach this activity's onClick, which finishes the screen for bar_left_image.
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
     * Pager over a fixed list of inflated views. Each view is both the page and its key, added to
     * the container on request.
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
            // instantiateItem returns the view itself, so identity comparison matches a page to
            // its key.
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
            // Reads the activity's mTitleList at the same index as the page view.
            return mTitleList.get(position);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from the first list open YuyueDetailsActivity, and the intent carries no
        // extras.
        if (parent == myYuyueListView) {
            Intent myYuyueIntent = new Intent(this, YuyueDetailsActivity.class);
            startActivity(myYuyueIntent);
        }
    }
}
