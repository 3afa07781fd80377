/*
 * Saves and replays abnormal ECG pieces through the shared DBManager, and opens the warning list
 * dialog for one user flag and device address. savePiece turns a sample array into comma-separated
 * text on a computation thread and inserts the piece on an I/O thread. showPiece loads all stored
 * pieces on an I/O thread, parses the chosen piece's text back into samples, builds a popup and
 * shows it on the main thread. clearPiece, showWarnList and showPiece read the user flag and
 * address fields when they run, so the setters change which records later calls touch.
 */
package com.cynenix.micms.assist;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.cynenix.micms.R;
import com.cynenix.micms.draw.AbNormalECGPop;
import com.cynenix.micms.fragment.WarnListFragment;
import com.cynenix.micms.greendao.AbNormalECGPiece;
import com.cynenix.micms.greendao.DBManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class SampleAssist {

    private DBManager mDBManager;
    private String mUserFlag;
    private String mDeviceAddress;
    private Activity mContext;
    /**
     * True from the start of a showPiece load until its popup is shown or an error arrives, so a
     * second load cannot start meanwhile.
     */
    boolean isShowing = false;

    public SampleAssist(Context pContext, String pUserFlag, String pDeviceAddress) {
        // The context must be an Activity or this cast throws; its fragment manager and resources
        // are used later.
        mContext = (Activity) pContext;
        mUserFlag = pUserFlag;
        mDeviceAddress = pDeviceAddress;
        mDBManager = DBManager.getInstance(pContext);
    }

    public void setUserFlag(String pUserFlag) {
        mUserFlag = pUserFlag;
    }

    public void setDeviceAddress(String pDeviceAddr) {
        mDeviceAddress = pDeviceAddr;
    }

    public void clearPiece() {
        mDBManager.clearAbNormalECGPiece(mUserFlag, mDeviceAddress);
    }

    public void showWarnList() {
        WarnListFragment.newInstance(mUserFlag, mDeviceAddress).show(mContext.getFragmentManager(),
                "warn_list_fragment");
    }

    public void savePiece(final AbNormalECGPiece pPiece, final short[] pSrc) {
        // A null array returns at once and the filter drops an empty one, so in both cases nothing
        // is stored.
        if (pSrc == null) {
            return;
        }
        Observable
                .just(pSrc)
                .filter(new Predicate<short[]>() {
                    @Override
                    public boolean test(short[] shorts) throws Exception {
                        return shorts.length > 0;
                    }
                })
                .subscribeOn(Schedulers.computation())
                .map(new Function<short[], String>() {
                    @Override
                    public String apply(short[] shorts) throws Exception {
                        StringBuilder ecgSrcStr = new StringBuilder();
                        int length = shorts.length;
                        // Joins all but the last sample with commas, then appends the last with no
                        // trailing comma: {3, -1, 7} becomes "3,-1,7". The filter above ensures at
                        // least one element, so index length - 1 is valid.
                        int maxSize = length - 1;
                        for (int i = 0; i < maxSize; i++) {
                            ecgSrcStr.append(shorts[i]).append(",");
                        }
                        ecgSrcStr.append(shorts[maxSize]);
                        return ecgSrcStr.toString();
                    }
                })
                .doOnNext(new Consumer<String>() {
                    @Override
                    public void accept(String pStr) throws Exception {
                        // The text is set on the piece before the I/O step, so the inserted record
                        // carries it.
                        pPiece.setMDataSrc(pStr);
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        mDBManager.insert(pPiece);
                    }
                });

    }

    public void showPiece(final int pWhich, final View parent, final ProgressBar progressBar) {
        // The bar is shown even when a load is already running; that load's onComplete or onError
        // hides it again.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (!isShowing) {
            isShowing = true;
            Observable
                    .create(new ObservableOnSubscribe<AbNormalECGPiece>() {
                        @Override
                        public void subscribe(ObservableEmitter<AbNormalECGPiece> emitter) throws Exception {
                            List<AbNormalECGPiece> list = mDBManager.loadAllPieces(mUserFlag, mDeviceAddress);
                            if (list != null && list.size() > 0) {
                                // pWhich indexes the full list for the current user and device; an
                                // index past the end throws inside subscribe, which ends in
                                // onError and clears isShowing.
                                emitter.onNext(list.get(pWhich));
                            } else {
                                emitter.onNext(null);
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .filter(new Predicate<AbNormalECGPiece>() {
                        @Override
                        public boolean test(AbNormalECGPiece pAbNormalECGPiece) throws Exception {
                            return pAbNormalECGPiece != null;
                        }
                    })
                    .map(new Function<AbNormalECGPiece, String>() {
                        @Override
                        public String apply(AbNormalECGPiece abNormalECGPiece) throws Exception {
                            return abNormalECGPiece.getMDataSrc();
                        }
                    })
                    .map(new Function<String, short[]>() {
                        @Override
                        public short[] apply(String s) throws Exception {
                            // Reverses savePiece's format by splitting on commas and trimming each
                            // part, so "3, -1,7" gives {3, -1, 7}; a part that is not a valid
                            // short throws NumberFormatException and reaches onError.
                            String[] srcStr = s.split(",");
                            int length = srcStr.length;
                            short[] src = new short[length];
                            for (int i = 0; i < length; i++) {
                                src[i] = Short.valueOf(srcStr[i].trim());
                            }
                            return src;
                        }
                    })
                    .map(new Function<short[], AbNormalECGPop>() {
                        @Override
                        public AbNormalECGPop apply(short[] src) throws Exception {
                            // The popup is built off the main thread and only shown after the
                            // switch to the main thread below.
                            AbNormalECGPop pop = new AbNormalECGPop(mContext);
                            return pop.createPop(src);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<AbNormalECGPop>() {

                        @Override
                        public void onSubscribe(Disposable pDisposable) {

                        }

                        @Override
                        public void onNext(AbNormalECGPop pAbNormalECGPop) {
                            // The popup sits at the left edge, moved down by the dimension
                            // resource.
                            float y_pos = mContext.getResources().getDimension(R.dimen.popwave_view_ypos);
                            pAbNormalECGPop.showAtLocation(parent, Gravity.NO_GRAVITY, 0, (int) y_pos);
                            // The source never completes by itself, so this call is what hides the
                            // progress bar and clears isShowing after a successful show.
                            onComplete();
                        }

                        @Override
                        public void onError(Throwable pThrowable) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            isShowing = false;
                            if (pThrowable != null) {
                                pThrowable.printStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            isShowing = false;
                        }
                    });
        }
    }
}
