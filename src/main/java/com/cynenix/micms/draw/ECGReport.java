/*
 * Loads a stored ECG recording, filters it, runs arrhythmia analysis on it and shows it as an
 * interactive wave on an Android screen. A caller sets up the shared instance with init,
 * setWaveView and setTimeView, then calls analysis. In whole-file mode the file is read on an IO
 * thread, filtered on a computation thread and drawn, and the native analysis results go to the
 * ReportCallBack. In section mode the raw bytes are decoded in chunks, and each filtered chunk is
 * drawn or appended as it arrives. The isLoading and isAnalyzing flags are shared across threads;
 * clearing them stops the read loop and makes newly subscribed observers dispose at once.
 */
package com.cynenix.micms.draw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.cynenix.micms.R;
import com.cynenix.micms.connection.process.DataProgress;
import com.cynenix.micms.fragment.DFragmentWaveTimeSet;
import com.cynenix.micms.interfaces.IBLEWatcher;
import com.cynenix.micms.interfaces.IWaveUpdateListener;
import com.cynenix.micms.interfaces.ReportCallBack;
import com.cynenix.micms.utils.FileUtil;
import com.cynenix.micms.utils.MathUtil;
import com.cynenix.mirhythm.algthm.RTECG;
import com.cynenix.mirhythm.algthm.SArrhymiaResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements IWaveUpdateListener so the time-set dialog can move the wave's start position through
 * updateWave.
 */
public class ECGReport implements IWaveUpdateListener {

    static {
        // The native library is loaded when the class is initialised, which happens before any
        // RTECG call made from this class.
        System.loadLibrary("rtalgthm");
    }

    /**
     * Created lazily by getInstance; its fields keep their values between reports, so callers set
     * them again through init and the setters.
     */
    private static ECGReport mInstance;
    private Activity mActivity;
    private ReportCallBack mReportCallBack;
    private IBLEWatcher mIBLEWatcher;
    private String mECGFileName;
    private boolean isBgDraw;
    private EcgWaveView mEcgWaveView;
    private TimeTextView mTimeTextView;
    private GestureDetectorCompat mGestureDetectorCompat;
    private ScaleGestureDetector mScaleGestureDetector;
    private SArrhymiaResult[] mArrhymiaResults;
    /**
     * Stays null until whole-file analysis allocates it, so finalResult can receive null, for
     * example after a section-mode load.
     */
    private short[] mHRs = null;
    /**
     * Holds -1 until the analysis observer stores the health index.
     */
    private int mResultIndex = -1;
    private DFragmentWaveTimeSet mDFragmentWaveTimeSet;
    /**
     * Set in readWaveData and cleared by stopIng or by whole-file onComplete; the section read
     * loop stops as soon as it turns false.
     */
    private boolean isLoading;
    private boolean isAnalyzing;
    private Observer<short[]> mReadObserver;
    private Observer<Short> mAnalysisObserver;

    private Observer<short[]> mSectionReadObserver;
    FileInputStream mFileInputStream;

    public static ECGReport getInstance() {
        if (mInstance == null) {
            mInstance = new ECGReport();
        }

        return mInstance;
    }

    /**
     * Sets up report display: it creates the time-set dialog and registers this object as its
     * listener, and both the observers and initListener rely on that. Returns the shared instance
     * for chaining.
     */
    public ECGReport init(Activity activity, String fileName, ReportCallBack callBack) {
        mActivity = activity;
        mECGFileName = fileName;

        mDFragmentWaveTimeSet = new DFragmentWaveTimeSet();
        mDFragmentWaveTimeSet.setUpdateListener(this);
        this.mReportCallBack = callBack;
        return mInstance;
    }

    /**
     * Sets up BLE decoding only; the activity, callback and dialog are left as they were, so this
     * path is meant for decodeFile and stopDecode.
     */
    public ECGReport init(IBLEWatcher iBLEWatcher, String fileName) {
        mIBLEWatcher = iBLEWatcher;
        mECGFileName = fileName;
        return mInstance;
    }

    public ECGReport setWaveView(EcgWaveView waveView) {
        mEcgWaveView = waveView;
        return mInstance;
    }

    public ECGReport setTimeView(TimeTextView timeTV) {
        mTimeTextView = timeTV;
        return mInstance;
    }

    /**
     * Observers must exist before readWaveData subscribes them, which is why createObserver runs
     * first.
     */
    public ECGReport analysis(boolean isSectionInput) {
        createObserver(isSectionInput);
        readWaveData(isSectionInput);
        return mInstance;
    }

    public boolean decodeFile(boolean isSectionInput) {
        return FileUtil.readECGData(mECGFileName, mIBLEWatcher, isSectionInput);
    }

    /**
     * Reports busy while either reading or analysing is still in progress.
     */
    public boolean isAnalyzing() {
        return isLoading || isAnalyzing;
    }

    private void createObserver(boolean isSectionInput) {
        if (isSectionInput) {
            // The first chunk draws the background, attaches the gesture listeners and shows the
            // initial wave; each later chunk is appended through updateWaveData with false.
            mSectionReadObserver = new Observer<short[]>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // A stream that subscribes after loading has been stopped is cancelled
                    // immediately.
                    if (!isLoading) {
                        d.dispose();
                    }
                }

                @Override
                public void onNext(short[] sections) {
                    mReportCallBack.sectionResult(sections);
                    if (!isBgDraw) {
                        drawWaveBg();
                        initListener();
                        firstInitWave(sections, true);
                        isBgDraw = true;
                    } else {
                        mEcgWaveView.updateWaveData(sections, false);
                    }
                    // Converts the sample count to a time limit by dividing by 128, the same value
                    // passed to initRTECGAnly; for example, 384000 samples gives 3000.
                    mDFragmentWaveTimeSet.updateLimitTime(sections.length / 128);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    finishLoad(false);
                }

                @Override
                public void onComplete() {
                    // Reports success and clears both flags once every chunk has been delivered.
                    finishLoad(true);
                }
            };
        } else {
            mReadObserver = new Observer<short[]>() {
                @Override
                public void onSubscribe(Disposable d) {
                    if (!isLoading) {
                        d.dispose();
                    }
                }

                @Override
                public void onNext(short[] shorts) {
                    // Draws the whole recording first, then starts analysis on the same filtered
                    // array.
                    drawWaveBg();
                    initWave(shorts);
                    createAnaObservable(shorts);
                    mDFragmentWaveTimeSet.updateLimitTime(shorts.length / 128);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    finishLoad(false);
                }

                @Override
                public void onComplete() {
                    // Clears only the loading flag; finishLoad is left to the analysis observer,
                    // so the final callback carries the analysis output.
                    isLoading = false;
                }
            };

            mAnalysisObserver = new Observer<Short>() {
                @Override
                public void onSubscribe(Disposable d) {
                    if (!isAnalyzing) {
                        d.dispose();
                    }
                }

                @Override
                public void onNext(Short shortResult) {
                    // Stored here and passed on by finishLoad when analysis completes.
                    mResultIndex = shortResult;
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    finishLoad(false);
                }

                @Override
                public void onComplete() {
                    finishLoad(true);
                }
            };
        }

    }

    private void readWaveData(boolean isSectionInput) {
        // Resets the native analyser before every read, in either mode.
        RTECG.initRTECGAnly(128, 2.656399965286255, (short) 1);
        isLoading = true;
        if (isSectionInput) {
            readFileSubsection();
        } else {
            createReadObservable();
        }
    }

    /**
     * Opens the stream on the caller's thread; decoding then runs on the IO scheduler, and chunks
     * are delivered on the main thread.
     */
    private void readFileSubsection() {
        try {
            mFileInputStream = new FileInputStream(mECGFileName);
        } catch (IOException e) {
            e.printStackTrace();
            finishLoad(false);
        }
        Observable.create(new ObservableOnSubscribe<short[]>() {
            @Override
            public void subscribe(ObservableEmitter<short[]> e) throws Exception {
                try {
                    readDataSubsection(e);
                } catch (IOException e1) {
                    // Read errors are reported only while loading is still active; once loading
                    // has been stopped, the IOException is dropped.
                    if (isLoading) {
                        e.onError(e1);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(mSectionReadObserver);
    }

    /**
     * Decodes 6-byte records into 4 samples each and skips one byte after every 8 samples, so 13
     * bytes give 8 samples. Trace: bytes 0–5 give samples 0–3; bytes 6–11 give samples 4–7; byte
     * 12 is skipped and the next record starts at byte 13. Chunks of 384000 samples, which is
     * 48000 × 8, are filtered and emitted. This check always falls on a skip boundary.
     */
    private void readDataSubsection(ObservableEmitter<short[]> e) throws IOException {
        List<Short> allECGShort = new ArrayList<>();
        int byteRead = 0;
        byte[] bytes = new byte[6];
        while ((byteRead = mFileInputStream.read(bytes)) != -1 && isLoading) {
            // A short final read is padded with the value 2048 at 1.5 bytes per sample, the ratio
            // of 6 bytes to 4 samples; for example, 3 bytes give 2 padded samples. Reading then
            // ends.
            if (byteRead < 6) {
                int length = (int)(byteRead / 1.5);
                for (int i = 0; i < length; i++) {
                    allECGShort.add((short)2048);
                }
                break;
            }
            // Only the first four decoded values of each record are kept.
            List<Short> shorts = DataProgress.toECGWaveDatas(bytes);
            for (int i = 0; i < 4; i++) {
                allECGShort.add(shorts.get(i));
            }
            int length = allECGShort.size();
            if (length % 8 == 0) {
                mFileInputStream.skip(1);
                if (allECGShort.size() == 384000) {
                    short[] sectionShort = MathUtil.convList2Arr(allECGShort);
                    RTECG.filter(sectionShort, sectionShort.length);
                    e.onNext(sectionShort);
                    allECGShort.clear();
                }
            }
            shorts.clear();
            // A fresh buffer for each pass means leftover bytes from the previous record can't
            // carry over.
            bytes = new byte[6];
        }
        // 处理最后不足一段的采样点
        if (allECGShort.size() > 0 && isLoading) {
            // The remainder is filtered in the same way as a full chunk before it is emitted.
            short[] sectionShort = MathUtil.convList2Arr(allECGShort);
            RTECG.filter(sectionShort, sectionShort.length);
            e.onNext(sectionShort);
            allECGShort.clear();
        }
        // A stopped read emits neither completion nor an error, so its observer's finishLoad is
        // never reached from this stream.
        if (isLoading) {
            e.onComplete();
        }
        mFileInputStream.close();
    }

    /**
     * Reads the whole file on the IO scheduler, checks the result on the main thread, converts and
     * filters it on the computation scheduler, and delivers it on the main thread.
     */
    private void createReadObservable() {
        System.gc();
        Observable.just(mECGFileName).map(new Function<String, List<Short>>() {
            @Override
            public List<Short> apply(String filePath) throws Exception {
                File file = new File(filePath);
                if (file.exists()) {
                    List<Short> shortData = FileUtil.readECGData(filePath);
                    return shortData;
                }
                // When the file doesn't exist, the toast is posted to the UI thread because this
                // function runs on an IO thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, mActivity.getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).filter(new Predicate<List<Short>>() {
            @Override
            public boolean test(List<Short> shortData) throws Exception {
                if (shortData == null || shortData.size() == 0) {
                    finishLoad(false);
                }
                return shortData != null;
            }
        }).observeOn(Schedulers.computation()).map(new Function<List<Short>, short[]>() {
            @Override
            public short[] apply(List<Short> shortData) throws Exception {
                System.gc();
                // Conversion and in-place filtering stay off the main thread because they cover
                // the whole recording.
                short[] hrArr = MathUtil.convList2Arr(shortData);
                RTECG.filter(hrArr, hrArr.length);
                return hrArr;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(mReadObserver);
    }

    /**
     * The first stage runs native analysis over the full array together with the lead-off flags
     * and records three result sizes in counts. The second stage allocates arrays of those sizes,
     * fetches the results and emits the health index.
     */
    private void createAnaObservable(short[] hrArr) {
        final int[] counts = new int[3];
        isAnalyzing = true;
        Observable.just(hrArr).map(new Function<short[], int[]>() {
            @Override
            public int[] apply(short[] hrArr) throws Exception {
                Integer arrLen = new Integer(0);
                Integer arrhyLen = new Integer(0);
                Integer rtLen = new Integer(0);
                boolean[] ecgLeadOff;
                ecgLeadOff = MathUtil.convBool2HalfArr(FileUtil.getLeadOff());
                RTECG.getNonRTECGInterface(hrArr, hrArr.length, 64, arrLen, arrhyLen, rtLen, ecgLeadOff);
                // The lead-off list is emptied after use, so the next recording starts without
                // stale flags.
                FileUtil.isLeadOffs.clear();
                counts[0] = arrLen;
                counts[1] = arrhyLen;
                counts[2] = rtLen;
                return counts;
            }
        }).map(new Function<int[], Short>() {
            @Override
            public Short apply(int[] ints) throws Exception {
                // If analysis was stopped between the two stages, no result is fetched and -1 is
                // emitted instead.
                if (isAnalyzing) {
                    mHRs = new short[counts[0]];
                    int[] offsets = new int[counts[2]];
                    // Each slot gets an object up front so the native call has an instance to
                    // fill.
                    mArrhymiaResults = new SArrhymiaResult[counts[1]];
                    for (int i = 0; i < counts[1]; i++) {
                        mArrhymiaResults[i] = new SArrhymiaResult();
                    }

                    // Results are fetched only when the heart-rate count is positive; otherwise
                    // mHRs stays an empty array.
                    if (counts[0] > 0) {
                        RTECG.getNonRTECGResult(mHRs, counts[0], mArrhymiaResults, counts[1], offsets, counts[2]);
                    }

                    short resultIndex = RTECG.getUserHealthIndex();
                    return resultIndex;
                }
                return -1;
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(mAnalysisObserver);
    }

    /**
     * Passes success as the replace flag together with the current results, then clears the flags
     * and attaches the listeners.
     */
    private void finishLoad(boolean replace) {
        mReportCallBack.finalResult(replace, mHRs, mResultIndex, mArrhymiaResults);
        finishLoadData();
        System.gc();
    }

    private void finishLoadData() {
        stopIng();
        initListener();
    }

    /**
     * Clearing these flags ends the section read loop and makes any observer that subscribes later
     * dispose immediately.
     */
    private void stopIng() {
        isAnalyzing = false;
        isLoading = false;
    }

    /**
     * Stops only FileUtil's decoding; the loading and analysing flags here are left unchanged.
     */
    public void stopDecode() {
        FileUtil.stopRead();
    }

    /**
     * Builds the background from the view's geometry, then places the time text. Its screen span
     * is points per screen divided by 128; for example, 1280 points gives 10.
     */
    private void drawWaveBg() {
        Rect bgRect = new Rect(mEcgWaveView.getLeft(), mEcgWaveView.getTop(), mEcgWaveView.getWidth(), mEcgWaveView.getHeight());
        mEcgWaveView.setBgRect(bgRect);
        mEcgWaveView.initParams();
        mEcgWaveView.drawBitmap();
        mEcgWaveView.drawBg();
        mEcgWaveView.invalidate();
        mTimeTextView.setPosAndTime((int) mEcgWaveView.getmWaveBody().getStartXPos(), 0, mEcgWaveView.getWidth(), (mEcgWaveView.getPointsOfEachScreen() / 128));
    }

    private void initWave(short[] ecgs) {
        mEcgWaveView.initWaveData(ecgs);
        drawWave();
    }

    /**
     * Passes true so the view treats this as the first chunk of a section load.
     */
    private void firstInitWave(short[] ecgs, boolean isSectionInput) {
        mEcgWaveView.updateWaveData(ecgs, isSectionInput);
        drawWave();
    }

    private void drawWave() {
        mEcgWaveView.drawWave();
        mEcgWaveView.invalidate();
    }

    /**
     * Pinch zoom applies the detector's scale factor to the wave and updates the time text.
     */
    ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mEcgWaveView.zoomIn(factor, mTimeTextView);
                    mEcgWaveView.invalidate();
                }
            }).run();
            // Returning false tells ScaleGestureDetector not to reset, so each factor is measured
            // from the last accepted event, here the start of the gesture.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the scale gesture proceed.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

    /**
     * Both detectors are created once and reused, so calling this on the first section chunk and
     * again in finishLoad only rebinds the view listeners.
     */
    private void initListener() {
        if (mGestureDetectorCompat == null) {
            mGestureDetectorCompat = new GestureDetectorCompat(mActivity, moveGetstureListener);
        }
        if (mScaleGestureDetector == null) {
            mScaleGestureDetector = new ScaleGestureDetector(mActivity, scaleGestureListener);
        }

        mEcgWaveView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches with one pointer drive panning and taps, touches with two drive zoom,
                // and any other touch is consumed.
                switch (event.getPointerCount()) {
                    case 1:
                        return mGestureDetectorCompat.onTouchEvent(event);
                    case 2:
                        return mScaleGestureDetector.onTouchEvent(event);
                    default:
                        return true;
                }
            }
        });
        mTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDFragmentWaveTimeSet.show(mActivity.getFragmentManager(), "ecg_time_set");
            }
        });
    }

    /**
     * A press sets the start point, a scroll moves it, a single tap saves the previous result and
     * a double tap zooms by a fixed 1.2.
     */
    GestureDetector.OnGestureListener moveGetstureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mEcgWaveView.savePreviousResult();
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mEcgWaveView.setMovePoint(new Point((int) e2.getX(), (int) e2.getY()), mTimeTextView);
                    mEcgWaveView.invalidate();
                }
            }).run();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            mEcgWaveView.setStartPoint(new Point((int) e.getX(), (int) e.getY()));
            mEcgWaveView.invalidate();
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mEcgWaveView.zoomIn(1.2f, mTimeTextView);
                    mEcgWaveView.invalidate();
                }
            }).run();
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onContextClick(MotionEvent e) {
            return super.onContextClick(e);
        }
    };

    @Override
    public void updateWave(Intent data) {
        // The start time is applied only when the dialog reports confirmation; a missing
        // start_time extra means 0.
        if (data.getBooleanExtra("dialog_fragment_confirmed", false)) {
            float startTime = data.getFloatExtra("start_time", 0.0f);
            mEcgWaveView.setStartTime(startTime);
            mEcgWaveView.updateTimeView(mTimeTextView);
            mEcgWaveView.invalidate();
        }
    }
}
