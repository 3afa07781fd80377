/*
 * Dialog listing the abnormal ECG pieces stored for one user flag and device address. updateList
 * loads all pieces from DBManager on an IO thread and replaces mWarnList. On completion or error
 * it posts message 1 to mHandler, which shows the count, clears the display list and reveals the
 * first page through setSize. Scrolling to the end reveals the next page of 50 from the loaded
 * list. The dialog cannot be cancelled from the start of a load until setSize runs, and tapping a
 * row passes its position to SampleAssist.showPiece.
 */
package com.cynenix.micms.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cynenix.micms.R;
import com.cynenix.micms.adapter.DividerItemDecoration;
import com.cynenix.micms.adapter.MyLinearLayoutManager;
import com.cynenix.micms.adapter.WarnListAdapter;
import com.cynenix.micms.assist.SampleAssist;
import com.cynenix.micms.greendao.AbNormalECGPiece;
import com.cynenix.micms.greendao.DBManager;
import com.cynenix.micms.utils.WindowUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class WarnListFragment extends DialogFragment {

    /**
     * Number of rows added to the display list per step.
     */
    private static int EACH_REFRESH_SIZE = 50;
    private static int TAG_CHECK_SCROLL_DOWN = -1;
    /**
     * canScrollVertically(1) asks whether the list can still scroll toward its end, so false means
     * the last row is visible.
     */
    private static int TAG_CHECK_SCROLL_UP = 1;
    private DBManager mDBManager;
    private boolean isFirst;

    private RecyclerView mRecyclerView;
    private WarnListAdapter mWarnListAdapter;
    /**
     * Replaced wholesale after each load, while mShowList holds the rows the adapter currently
     * shows, taken in order from its start.
     */
    private List<AbNormalECGPiece> mWarnList = new ArrayList<>();
    /**
     * Handed to the adapter once, so it is changed in place and never reassigned.
     */
    private List<AbNormalECGPiece> mShowList = new ArrayList<>();
    private TextView mWarnListCount;

    private WindowUtil mWindowUtil;
    private String mUserFlag;
    private String mDeviceAddress;
    private Context mContext;
    private Toolbar mToolbar;
    private ProgressBar mLoadProgress;
    private SampleAssist mSampleAssist;

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            updateList();
        }
    };


    /**
     * 组件创建的时候获取用户相关数据和设备地址
     */
    public static WarnListFragment newInstance(String userFlag, String address) {
        WarnListFragment fragment = new WarnListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userflag", userFlag);
        bundle.putString("address", address);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here for onCreate, which runs after onAttach.
        this.mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWindowUtil = new WindowUtil(mContext);
        mDBManager = DBManager.getInstance(mContext);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUserFlag = bundle.getString("userflag");
            mDeviceAddress = bundle.getString("address");
        }
        // If there were no arguments, the user flag and address stay null and are passed on as
        // null.
        mSampleAssist = new SampleAssist(mContext, mUserFlag, mDeviceAddress);
    }

    @TargetApi(21)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_warn_list, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.warn_list_recyclerview);
        mWarnListCount = (TextView) view.findViewById(R.id.warn_list_count);
        mLoadProgress = (ProgressBar) view.findViewById(R.id.load_warns_progress);
        mToolbar = (Toolbar) view.findViewById(R.id.warn_list_toolbar);
        mToolbar.setTitle(R.string.ecg_measure_warn_list);
        initRecyclerView();
        mLoadProgress.setVisibility(View.VISIBLE);
        // Set so that the first onScrolled call, which can come from the initial layout, does not
        // load a page.
        isFirst = true;
        updateList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mWindowUtil.setDialogSize(getDialog());
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * 一个线程将数据读取到集合当中，然后在OnScroll中将集合中取出数据交给一个新的集合显示
     *
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!isFirst) {
                if (!recyclerView.canScrollVertically(TAG_CHECK_SCROLL_UP)) {
                    // Pages are added only while rows remain unshown. Once mSize equals the loaded
                    // count, further scrolling does nothing.
                    if (mSize != mWarnList.size()) {
                        WarnListFragment.this.setSize(mWarnList.size());
                    }
                }
            }
            isFirst = false;
        }
    };

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(mContext));
        mRecyclerView.setHasFixedSize(true);// RecyclerView尺寸是否会影响内容大小
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                1, R.drawable.record_divider_bg));
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        mWarnListAdapter = new WarnListAdapter(itemOnClickListener,getActivity());
        mWarnListAdapter.setItems(mShowList);
        mRecyclerView.setAdapter(mWarnListAdapter);
    }


    private int mSize;

    private void updateList() {
        // Cancelling is blocked until setSize runs from the handler after the load ends.
        getDialog().setCancelable(false);
        // Resetting mSize makes the next setSize start again from the first page.
        mSize = 0;
        // The empty item only triggers the chain, and map runs the database query on an IO thread.
        Observable.just("")
                .subscribeOn(Schedulers.io())
                .map(new Function<String, List<AbNormalECGPiece>>() {
                    @Override
                    public List<AbNormalECGPiece> apply(String s) throws Exception {
                        return mDBManager.loadAllPieces(mUserFlag, mDeviceAddress);
                    }
                })
                .filter(new Predicate<List<AbNormalECGPiece>>() {
                    @Override
                    public boolean test(List<AbNormalECGPiece> abNormalECGPieces) throws Exception {
                        // A null result emits nothing, but onComplete still posts the message, so
                        // the previous mWarnList is shown again.
                        return abNormalECGPieces != null;
                    }
                })
                .observeOn(Schedulers.computation())
                .subscribe(new Observer<List<AbNormalECGPiece>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<AbNormalECGPiece> abNormalECGPieces) {
                        // The old list is emptied before the field is pointed at the freshly
                        // loaded one.
                        mWarnList.clear();
                        mWarnList = abNormalECGPieces;
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        // Errors post the same message, so the progress bar hides and cancelling
                        // is re-enabled with whatever list is held.
                        mHandler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onComplete() {
                        mHandler.sendEmptyMessage(1);
                    }
                });
    }

    /**
     * Raises the shown count by one page, capped at size, and appends the missing rows. E.g. with
     * 120 loaded, successive calls show 50, then 100, then 120. With 0 loaded nothing is added.
     */
    private void setSize(int size) {
        mSize += EACH_REFRESH_SIZE;
        if (size < mSize) mSize = size;

        // Appending starts at the current display size, so rows already shown are not added twice.
        int insert = mShowList.size();
        for (int i = insert; i < mSize; i++) {
            mShowList.add(mWarnList.get(i));
            mWarnListAdapter.notifyItemInserted(i);
        }
        getDialog().setCancelable(true);
    }



    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ignored once the dialog is gone (the fragment removed), so a late load result does
            // not touch the views.
            if (msg.what == 1 && WarnListFragment.this.isAdded()) {
                int size = mWarnList.size();
                // The count text is built by wrapping the number in two string resources.
                StringBuffer sb = new StringBuffer().append(getActivity().getResources().getString(R.string.list_item_query1))
                        .append(size).append(getActivity().getResources().getString(R.string.list_item_query2));
                mWarnListCount.setText(sb.toString());
                // The display list is emptied so that setSize starts inserting from index 0, which
                // rebuilds the first page.
                mShowList.clear();
                setSize(size);
                if (mLoadProgress.getVisibility() == View.VISIBLE) {
                    mLoadProgress.setVisibility(View.GONE);
                }
            }
        }
    };


    WarnListAdapter.ItemClickListener itemOnClickListener = new WarnListAdapter.ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // The adapter position is also the index in mWarnList, because mShowList is an
            // in-order copy of its start.
            mSampleAssist.showPiece(position, mRecyclerView, mLoadProgress);
        }
    };
}
