/*
 * Lists past assessment results page by page. initData builds the adapter over dataList and
 * requests page 1. Pull-to-refresh reloads page 1 and replaces the list, and load-more requests
 * the next page and appends to it. The paging state start, page and num is advanced by onLoadMore
 * before each request and rolled back by onErrorResponse if a later page fails. size is recomputed
 * on each successful response and decides whether another page is requested. Tapping a row opens
 * HistoryAskDetail with that row's id.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data.HistoryAskData;
import com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data.HistoryAskMainData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;

import java.util.ArrayList;

public class HistoryAsk extends BaseActivity implements OnRefreshListener, OnLoadMoreListener, HistoryAskAdapter.OnItemClickListener {

    private TextView title;
    private ImageView barLeftImage;

    private RecyclerView recyclerView;

    private SwipeToLoadLayout swipeToLoadLayout;

    private ProgressBar loading;
    private TextView emptyView;
    private int size;

    private ArrayList<HistoryAskData> dataList = new ArrayList<>();;

    /**
     * 使用适配器加载数据
     */
    private HistoryAskAdapter historyAskAdapter;

    /**
     * start is the list position scrolled to after each response, page is the page number sent to
     * the server, limit is the page size, and num is the number of items requested so far.
     * onLoadMore and onErrorResponse move start, page and num together by limit.
     */
    private int start = 0; // 开始
    private int page = 1; //页数
    private int limit = 20;
    private int num = 20;// limit

    private BaseVolley baseVolley;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_historyask);
    }

    @Override
    public void findIDs() {
        recyclerView = findViewById(R.id.swipe_target);
        swipeToLoadLayout = (SwipeToLoadLayout)findViewById(R.id.swipeToLoadLayout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        swipeToLoadLayout.setOnRefreshListener(this);
        swipeToLoadLayout.setOnLoadMoreListener(this);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // When scrolling stops and the list cannot move further down, the swipe layout is put
            // into its loading-more state, the same state a pull-up gesture reaches.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                //此方法是判断recyclerview 时候还可以向下滑动
                boolean b = ViewCompat.canScrollVertically(recyclerView, 1);
                // 停止滚动且不能再向下滑动时加载更多
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !b) {
                    swipeToLoadLayout.setLoadingMore(true);
                }
            }
        });

        emptyView = (TextView) findViewById(R.id.empty_view);
        loading = (ProgressBar) findViewById(R.id.loading);     //进度条
        loading.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT > 22) {
            Drawable drawable = getResources().getDrawable(R.drawable.loading_api23);
            loading.setIndeterminateDrawable(drawable);
        }
        // The progress bar is only prepared here: it gets the API 23+ drawable where available and
        // ends GONE.
        loading.setVisibility(View.GONE);
    }

    @Override
    public void setListener() {
        historyAskAdapter.setOnItemClickListener(this);
    }

    @Override
    public void initData() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("历史评估");
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        baseVolley = new BaseVolley(this);
        historyAskAdapter = new HistoryAskAdapter(HistoryAsk.this,dataList);
        recyclerView.setAdapter(historyAskAdapter);

        // The first load counts as a refresh, so rows already in dataList would be cleared.
        getData(true,page ,limit);
    }

    public void getData(final boolean isRefresh,int page1,int limit1) {
        baseVolley.getHistoryAscvdResult(page1 ,limit1, new BaseVolley.ResponseListener<HistoryAskMainData>() {
            @Override
            public void onResponse(Result<HistoryAskMainData> result) {
                // An empty plist is treated like a failure: the empty view replaces the whole
                // list, unless this is a later page after earlier ones were shown.
                if (result.isSuccess() && result.data.plist.length!= 0) {
                    if (isRefresh) {
                        dataList.clear();
                    }

                    // Items remaining beyond those requested so far. With count 45, page 1 gives
                    // 45 - 20 = 25, page 2 gives 45 - 40 = 5 and page 3 gives -15. Once size is 0
                    // or less, onLoadMore stops requesting.
                    size = result.data.count - num;

                    for(int i = 0;i<result.data.plist.length;i++){
                        dataList.add(result.data.plist[i]);
                    }

                    historyAskAdapter.notifyDataSetChanged();

                } else if (isRefresh || dataList.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    swipeToLoadLayout.setVisibility(View.GONE);
                }

                // Both indicators are cleared whatever kind of request this was, including when
                // the result was empty.
                swipeToLoadLayout.setRefreshing(false); //加载停止
                swipeToLoadLayout.setLoadingMore(false);

                // start is the index of the first row of the latest page, for example 20 after
                // page 2, so that row is brought into view.
                recyclerView.scrollToPosition(start);

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a failed later page undoes the step onLoadMore took, so a retry asks for
                // the same page again. page here is the activity field, not the page1 argument.
                if (!isRefresh && page > 1) {
                    start = start - limit;
                    page--;
                    num = num - limit;
                }
                swipeToLoadLayout.setRefreshing(false);
                swipeToLoadLayout.setLoadingMore(false);
                Toast.makeText(HistoryAsk.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    // 上拉加载
    @Override
    public void onLoadMore() {
        // size comes from the last successful response and starts at 0, so load-more requests
        // nothing until a first page has arrived.
        if (size <= 0) {
            swipeToLoadLayout.setLoadingMore(false);
            Toast.makeText(this, "没有更多数据", Toast.LENGTH_SHORT).show();
        } else {
            // Advanced before the request so that getData receives the new page number.
            start = start + limit;
            page++;
            num = num + limit;

            getData(false,page,limit);
        }
    }

    @Override
    public void onRefresh() {
        // Resets page and num but not start; the response then clears dataList because isRefresh
        // is true.
        page = 1;
        num = limit;
        getData(true,page,limit);
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes dataList, the same list the adapter binds from, so the id matches the
        // tapped row.
        startActivity(new Intent(this, HistoryAskDetail.class)
                .putExtra("id",dataList.get(position).id)
        );


    }
}
