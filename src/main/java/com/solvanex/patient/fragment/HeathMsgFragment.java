/*
 * Health-news tab: a list of info items with endless paging and an auto-scrolling ad slider, both
 * filled through BaseVolley listeners. Each source is loaded from cache first, and the cache
 * listener then always asks the network, whether the cache hit, missed or failed, so cached rows
 * show quickly and fresh rows replace them. Paging shares state with the listeners: the scroll
 * listener sets mLoadingMore and marks its listener as a next page, onResponse copies that into
 * mAppendingPage, and initListView either appends to mInfos or swaps in a new adapter.
 */
package com.solvanex.patient.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.heathinfo.HeathInfoDetailActivity;
import com.solvanex.patient.adapter.FragmentHeathMsgAdapter;
import com.solvanex.patient.data.AdData;
import com.solvanex.patient.data.HeathInfo;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import java.util.ArrayList;
import java.util.Collections;

public class HeathMsgFragment extends Fragment implements AdapterView.OnItemClickListener, BaseSliderView.OnSliderClickListener {

    private FragmentHeathMsgAdapter mAdapter;

    private SliderLayout mSlider;

    private PagerIndicator mPagerIndicator;

    private ListView mListView;

    private TextView title;

    private ImageView barLeftImage;

    private ImageView barBottomLine;


    private BaseVolley volley;

    private View mDefaultLogo;
    private View mDefaultSlider;

    private ProgressBar mProgressBar;

    /** True from a next-page request until a page arrives or fails; an empty page leaves it set, so paging stops. */
    private boolean mLoadingMore;

    /** The rows the adapter shows. */
    private ArrayList<HeathInfo> mInfos;

    /** True while the data being filled in is a next page rather than the first page. */
    private boolean mAppendingPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_heath_msg, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initActionBar(view);

        // Must be set before the cache loads and the scroll listener below use it.
        volley = BaseVolley.getInstance(getActivity());

        mDefaultLogo = view.findViewById(R.id.oranger_default_logo);
        mDefaultSlider = view.findViewById(R.id.oranger_default_slider);
        mProgressBar = view.findViewById(R.id.loading);

        // load loading for android 6.0+
        if ((android.os.Build.VERSION.SDK_INT) > 22) {
            Resources r = getActivity().getApplicationContext().getResources();
            Drawable d = r.getDrawable(R.drawable.loading_api23);
            mProgressBar.setIndeterminateDrawable(d);
        }

        // The placeholder logo and spinner stay up until initSlider's delayed runnable swaps in
        // the real slider.
        mDefaultLogo.setVisibility(View.VISIBLE);
        mDefaultSlider.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        mSlider = (SliderLayout) view.findViewById(R.id.slider);
        mPagerIndicator = (PagerIndicator) view.findViewById(R.id.custom_indicator);
        mListView = (ListView) view.findViewById(R.id.info_list);
        mListView.setOnItemClickListener(this);
        // Scrolled to its last row, the list asks for the page after the rows it shows.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem > 0 means the list has been scrolled, so a short list that fits
                // on screen never pages. mAdapter is non-null only after a first page has loaded,
                // which the append branch in initListView relies on.
                if (mAdapter != null && !mLoadingMore && firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Set before the request so the many onScroll calls made while still at the
                    // bottom send only one request.
                    mLoadingMore = true;
                    GetInfoListResult listener = new GetInfoListResult(false);
                    listener.isNextPage = true;
                    // totalItemCount is passed where a first-page load passes 0: with 20 rows
                    // shown, the request starts at 20.
                    volley.getLatestInfoListFromNet(totalItemCount, listener);
                }
            }
        });

        getInfoListFromCache();
        getAdFromCache();

    }

    private void initActionBar(View view) {
        title = (TextView) view.findViewById(R.id.bar_title);
        title.setText("健康资讯");
        barLeftImage = (ImageView) view.findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.GONE);
        barBottomLine = (ImageView) view.findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row is sent whole to the detail screen under EXTRA_info.
        HeathInfo info = mAdapter.getItem(position);
        if (info != null) {
            Intent intent = new Intent(getActivity(), HeathInfoDetailActivity.class);
            intent.putExtra("EXTRA_info", info);
            startActivity(intent);
        }
    }

    private void getInfoListFromCache() {
        volley.getInfoListFromCache(new GetInfoListResult(true));
    }

    private void getInfoListFromNet() {
        volley.getLatestInfoListFromNet(0, new GetInfoListResult(false));
    }

    private void getAdFromNet() {
        volley.getAdFromNet(new GetAdResult(false));
    }

    private void getAdFromCache() {
        volley.getAdFromCache(new GetAdResult(true));
    }

    private void fillData(HeathInfo[] data) {
        // A null or empty array is ignored, so an empty network reply keeps the rows already
        // shown.
        if (data == null || data.length == 0) {
            return;
        }
        initListView(data);
    }

    private void initListView(HeathInfo[] data) {
        if (data == null) {
            return;
        }
        // Reached only after a first page has built mInfos and mAdapter, since the scroll listener
        // needs mAdapter to be set.
        if (mAppendingPage) {
            // A next page goes after the rows shown, in the same adapter, so the list keeps its place.
            mLoadingMore = false;
            Collections.addAll(mInfos, data);
            mAdapter.notifyDataSetChanged();
            return;
        }
        // A first page, from cache or network, replaces every row with a fresh list and a new
        // adapter, dropping any pages appended before.
        ArrayList<HeathInfo> list = new ArrayList<>();
        for (HeathInfo item : data) {
            list.add(item);
        }
        mInfos = list;
        mAdapter = new FragmentHeathMsgAdapter(getActivity(), list);
        mListView.setAdapter(mAdapter);
    }

    private void initSlider(AdData[] adList) {
        if (adList == null) {
            return;
        }
        // Cleared first so the network list replaces the cached one instead of adding to it.
        mSlider.removeAllSliders();
        for (int i = 0; i < adList.length; i++) {
            TextSliderView item = new TextSliderView(getActivity());
            item.description(adList[i].title);
            if (adList[i].pictures != null) {
                item.image(adList[i].pictures.large);
            }
            item.setScaleType(BaseSliderView.ScaleType.Fit);
            item.setOnSliderClickListener(this);
            item.bundle(new Bundle());
            // Each slide carries its AdData under extra, which onSliderClick reads back.
            item.getBundle().putSerializable("extra", adList[i]);
            mSlider.addSlider(item);
        }
        mSlider.setPresetTransformer(SliderLayout.Transformer.Default);
        mSlider.setCustomIndicator(mPagerIndicator);
        mSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        // The Handler uses the calling thread's looper. After 3 seconds it sets the slide duration
        // to 3000 ms and hides the placeholders; a cache hit and a network reply each post one
        // such runnable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSlider.setDuration(3000);
                mDefaultLogo.setVisibility(View.GONE);
                mDefaultSlider.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }
        }, 3000);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        AdData ad = (AdData) slider.getBundle().getSerializable("extra");
        // Ads with no URL are not clickable; otherwise any app that handles the URI opens it.
        if (ad != null && !TextUtils.isEmpty(ad.url)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(ad.url));
            startActivity(intent);
        }
    }

    /**
     * One instance is made per request. isFromCache decides whether it chains a network fetch, and
     * isNextPage, set by the scroll listener after construction, marks an appended page.
     */
    private class GetInfoListResult implements BaseVolley.ResponseListener<HeathInfo[]> {
        private final boolean isFromCache;

        private boolean isNextPage;

        public GetInfoListResult(boolean isFromCache) {
            this.isFromCache = isFromCache;
        }

        @Override
        public void onResponse(Result<HeathInfo[]> result) {
            // mAppendingPage is set only on a successful reply with data, just before fillData
            // reads it.
            if (result != null && result.isSuccess() && result.data != null) {
                mAppendingPage = isNextPage;
                fillData(result.data);
                if (isFromCache) {
                    getInfoListFromNet();
                }
            } else {
                // A failed or empty cache read still leads to one network fetch; network listeners
                // never chain further.
                if (isFromCache) {
                    getInfoListFromNet();
                }
            }

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error != null) {
                NetworkResponse response = error.networkResponse;
            }
            // Cleared on any error so scrolling can ask for the page again; an unsuccessful
            // onResponse does not clear it.
            mLoadingMore = false;
            if (isFromCache) {
                getInfoListFromNet();
            }
        }

    }

    /**
     * Uses the same cache-then-network chaining as the info listener, without paging.
     */
    private class GetAdResult implements BaseVolley.ResponseListener<AdData[]> {
        private final boolean isFromCache;

        public GetAdResult(boolean isFromCache) {
            this.isFromCache = isFromCache;
        }

        @Override
        public void onResponse(Result<AdData[]> result) {
            // An empty ad array leaves the current slides in place.
            if (result != null && result.data != null && result.data.length != 0) {
                initSlider(result.data);
                if (isFromCache) {
                    getAdFromNet();
                }
            } else {
                if (isFromCache) {
                    getAdFromNet();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (isFromCache) {
                getAdFromNet();
            }
        }

    }

}
