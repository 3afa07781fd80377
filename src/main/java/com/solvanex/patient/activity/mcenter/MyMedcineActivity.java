/*
 * Shows the current medications ("当前用药") in a pull-to-refresh list, with a title-bar button that
 * opens MYMecdineAddActivity, tap-to-edit and long-press-to-delete. Every change path ends in
 * getMedcineData, which fetches the full list and replaces the contents of the ArrayList shared
 * with the adapter. Adding and editing happen in screens started for a result, and any RESULT_OK
 * return triggers a reload. Reaching the bottom of the list goes through onLoadMore, which fetches
 * again only while size is positive.
 */
package com.solvanex.patient.activity.mcenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Adapter.MyMedcineAdapter;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;

import java.util.ArrayList;

public class MyMedcineActivity extends BaseActivity implements OnRefreshListener, OnLoadMoreListener, MyMedcineAdapter.OnItemClickListener, MyMedcineAdapter.OnLongClickListener {

    private TextView empty_view;
    private ImageView bar_right_image;
    private TextView title;
    private RecyclerView recyclerView;
    /**
     * Shared with MyMedcineAdapter. It is cleared and refilled, not replaced, so the adapter shows
     * the new rows after notifyDataSetChanged.
     */
    private ArrayList<MyMedcineData> data = new ArrayList<>();
    private MyMedcineAdapter adapter;
    private int size;
    private SwipeToLoadLayout swipeToLoadLayout;
    /**
     * The position the list scrolls to after each fetch. onLoadMore advances it by limit, e.g.
     * from 0 to 20 after one call.
     */
    private int start = 0;
    private int page = 1;
    private int limit = 20;
    private int num = 20;
    private BaseVolley baseVolley;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_mymedcine);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        bar_right_image = (ImageView) findViewById(R.id.bar_right_image);
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("当前用药");

        empty_view = (TextView) findViewById(R.id.empty_view);

        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        swipeToLoadLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);
        swipeToLoadLayout.setOnRefreshListener(this);
        swipeToLoadLayout.setOnLoadMoreListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Once scrolling settles and the list cannot move further down (direction 1), this puts
        // the layout into its loading-more state, as if the user had pulled up at the bottom.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !ViewCompat.canScrollVertically(recyclerView, 1)) {
                    swipeToLoadLayout.setLoadingMore(true);
                }
            }
        });
    }

    @Override
    public void initData() {
        bar_right_image.setVisibility(View.VISIBLE);
        bar_right_image.setImageResource(R.drawable.medcine_add);
        // Created before the first fetch because getMedcineData sends its request through it.
        baseVolley = new BaseVolley(this);
        getMedcineData();
        adapter = new MyMedcineAdapter(this, data);
        recyclerView.setAdapter(adapter);
    }

    private void getMedcineData() {
        // A success with a non-null array shows the list. Any other result hides the list and
        // shows empty_view instead.
        baseVolley.getMyMedcineList("", new BaseVolley.ResponseListener<MyMedcineData[]>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeToLoadLayout.setRefreshing(false);
                swipeToLoadLayout.setLoadingMore(false);
                Toast.makeText(MyMedcineActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Result<MyMedcineData[]> dataResult) {
                // A successful empty array still counts as data: the list shows with no rows and
                // empty_view stays hidden.
                if (dataResult.isSuccess() && dataResult.data != null) {
                    data.clear();
                    for (int i = 0; i < dataResult.data.length; i++) {
                        data.add(dataResult.data[i]);
                    }
                    adapter.notifyDataSetChanged();
                    empty_view.setVisibility(View.GONE);
                    swipeToLoadLayout.setVisibility(View.VISIBLE);
                } else {
                    empty_view.setVisibility(View.VISIBLE);
                    swipeToLoadLayout.setVisibility(View.GONE);
                }
                // Both indicators are stopped on every outcome, because the same fetch serves
                // refresh, load-more, and the reloads after add, edit or delete.
                swipeToLoadLayout.setRefreshing(false);
                swipeToLoadLayout.setLoadingMore(false);
                recyclerView.scrollToPosition(start);
            }
        });
    }

    @Override
    public void setListener() {
        bar_right_image.setOnClickListener(this);
        adapter.setOnItemClickListener(this);
        adapter.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.bar_right_image:
                // onActivityResult does not check the request codes 111 and 666. Only the result
                // code decides whether to reload.
                startActivityForResult(new Intent(this, MYMecdineAddActivity.class), 111);
                break;
        }
    }


    @Override
    public void onItemClick(View view, int position) {
        // The tapped row's object is passed to the edit screen as the "data" extra.
        startActivityForResult(new Intent(this, MYMecdineEditActivity.class).putExtra("data", data.get(position)), 666);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from either screen reloads the list from the server. Any other result leaves
        // the list as it is.
        if (resultCode == RESULT_OK) {
            getMedcineData();
        }
    }

    @Override
    public void onLoadMore() {
        // With size at zero or below, no request is made. The load-more indicator is switched off
        // and a no-more-data toast is shown.
        if (size <= 0) {
            swipeToLoadLayout.setLoadingMore(false);
            Toast.makeText(this, "没有更多数据", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each call moves all three counters, e.g. start 0, num 20 and page 1 become 20, 40 and 2.
        start = start + limit;
        num = num + limit;
        page++;
        getMedcineData();
    }

    @Override
    public void onRefresh() {
        page = 1;
        num = 20;
        getMedcineData();
    }

    /**
     * Asks for confirmation first. position is final so the confirm button deletes the row that
     * was long-pressed.
     */
    @Override
    public void onLongClick(View view, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("确定删除此数据");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The list is reloaded by DeleteData only after the server reports success.
                DeleteData(data.get(position).id);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Backing out of the dialog does nothing, the same as the cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.create().show();
    }

    /**
     * Deletes the entry with the given id and re-fetches the list on a successful result. A failed
     * result or a network error leaves the list unchanged and shows no message.
     */
    public void DeleteData(String carId) {
        baseVolley.DeleteMyMedcine(carId, new BaseVolley.ResponseListener<Object>() {
            @Override
            public void onResponse(Result<Object> result) {
                if (result.isSuccess()) {
                    getMedcineData();
                }
            }

            @Override
            public void onErrorResponse(VolleyError e) {
            }
        });
    }

}
