/*
 * Keeps the session state that the protocol subclasses share, along with three one-shot timers: a
 * reply timeout, a wave watch and a data watch. Each start method cancels the pending timer of its
 * kind and schedules a new one after RESPONSE_TIMEOUT, and each cancel method stops that timer and
 * drops it. When any timer fires, timeout stops receiving, cancels all three timers, clears the
 * session and realtime state, and reports pendingCommand to the given fail callback. The deliver
 * and notify helpers hand results to syncCallback, and the overridden methods forward to the
 * abstract ones that subclasses implement.
 */
package com.valberia.spo2.code.base;

import com.valberia.spo2.code.bean.DayStepsData;
import com.valberia.spo2.code.bean.EcgData;
import com.valberia.spo2.code.bean.FiveMinStepsData;
import com.valberia.spo2.code.bean.PieceData;
import com.valberia.spo2.code.bean.SpO2PointData;
import com.valberia.spo2.code.bean.SystemParameter;
import com.valberia.spo2.code.callback.CommunicateCallback;
import com.valberia.spo2.code.callback.CommunicateFailCallback;
import com.valberia.spo2.code.callback.DeleteDataCallback;
import com.valberia.spo2.code.callback.OriginalDataCallback;
import com.valberia.spo2.code.callback.RealtimeSpO2Callback;
import com.valberia.spo2.code.callback.SetCalorieCallback;
import com.valberia.spo2.code.device.BaseDevice;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述:旧版协议 (带心电) 设备的公共状态. 连接、命令发送与实时定时器沿用 BaseDevice,
 * 应答超时与实时数据看护各用一个定时器.
 */
public abstract class BaseDeviceProtocol extends BaseDevice {

    protected boolean busy, realtimeStarted;
    /**
     * state picks the fail callback in getFailCallback, and pendingCommand is the value passed to
     * onFail when a timer fires.
     */
    protected int state, pendingCommand, pieceIndex, packetCount, sequence, length, caseCount, totalNumber;
    protected int count0, count1, count2, count3, currentCount;
    protected int[] spo2Data, prData, ecgSamples;
    protected short[] stepFiveData;
    protected String startTime;
    protected EcgData ecgData;
    protected FiveMinStepsData fiveMinStepsData;
    protected ArrayList<SpO2PointData> spo2Points;
    protected ArrayList<DayStepsData> stepsDayList;
    protected ArrayList<FiveMinStepsData> stepsFiveMinList;
    protected SystemParameter.StepsSensitivity sensitivity;
    protected Timer timeoutTimer;
    protected CommunicateCallback syncCallback;
    protected DeleteDataCallback deleteCallback;
    protected SetCalorieCallback calorieCallback;

    /**
     * These two are private, so subclasses reach them only through their start and cancel methods.
     */
    private Timer waveWatchTimer, dataWatchTimer;

    /**
     * All six start and cancel methods synchronize on this object, so a start and a cancel on
     * different threads run one after the other; cancelling first leaves at most one reply timeout
     * scheduled.
     */
    protected synchronized void startResponseTimeout(CommunicateFailCallback callback) {
        cancelResponseTimeout();
        timeoutTimer = schedule(callback);
    }

    protected synchronized void cancelResponseTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    protected synchronized void startWaveWatch(CommunicateFailCallback callback) {
        cancelWaveWatch();
        waveWatchTimer = schedule(callback);
    }

    protected synchronized void cancelWaveWatch() {
        if (waveWatchTimer != null) {
            waveWatchTimer.cancel();
            waveWatchTimer = null;
        }
    }

    protected synchronized void startDataWatch(CommunicateFailCallback callback) {
        cancelDataWatch();
        dataWatchTimer = schedule(callback);
    }

    protected synchronized void cancelDataWatch() {
        if (dataWatchTimer != null) {
            dataWatchTimer.cancel();
            dataWatchTimer = null;
        }
    }

    /**
     * Each call creates a new Timer, which runs its own background thread, and schedules one run
     * of timeout after RESPONSE_TIMEOUT with the callback captured at this point.
     */
    private Timer schedule(final CommunicateFailCallback callback) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeout(callback);
            }
        }, RESPONSE_TIMEOUT);
        return timer;
    }

    /**
     * Runs on the thread of the timer that fired and is not synchronized. It cancels all three
     * timers, including the one that fired, which ends that timer's thread once this task returns;
     * only then does it reset state and call onFail.
     */
    @Override
    public void timeout(CommunicateFailCallback callback) {
        stopReceiving();
        cancelResponseTimeout();
        cancelWaveWatch();
        cancelDataWatch();
        resetSession();
        resetRealtime();
        if (callback != null) {
            callback.onFail(pendingCommand);
        }
    }

    /**
     * Picks the callback a timeout reports to from state: 3 sync, 4 realtime, 6 delete, 7 realtime
     * SpO2. Any other state, for example 5, gives null, and timeout then reports to no one.
     */
    @Override
    public CommunicateFailCallback getFailCallback() {
        switch (state) {
            case 3:
                return syncCallback;
            case 4:
                return realtimeCallback;
            case 6:
                return deleteCallback;
            case 7:
                return realtimeSpO2Callback;
            default:
                return null;
        }
    }

    /**
     * When syncCallback is null the result is dropped; every deliver and notify helper below works
     * the same way.
     */
    protected void deliverPieceData(PieceData pieceData) {
        if (syncCallback != null) {
            syncCallback.onEachPieceDataResult(pieceData);
        }
    }

    protected void deliverSpO2Points(ArrayList<SpO2PointData> points) {
        if (syncCallback != null) {
            syncCallback.onPointSpO2DataResult(points);
        }
    }

    protected void deliverDaySteps(ArrayList<DayStepsData> list) {
        if (syncCallback != null) {
            syncCallback.onDayStepsDataResult(list);
        }
    }

    protected void deliverFiveMinSteps(ArrayList<FiveMinStepsData> list) {
        if (syncCallback != null) {
            syncCallback.onFiveMinStepsDataResult(list);
        }
    }

    protected void deliverEcgData(EcgData data) {
        if (syncCallback != null) {
            syncCallback.onEachEcgDataResult(data);
        }
    }

    protected void notifySyncComplete() {
        if (syncCallback != null) {
            syncCallback.onDataResultEnd();
        }
    }

    protected void notifyNoData() {
        if (syncCallback != null) {
            syncCallback.onDataResultEmpty();
        }
    }

    /**
     * Only busy, the four counters, sequence and pieceIndex go back to zero; state,
     * pendingCommand, the buffers and the callbacks stay as they are.
     */
    protected void resetSession() {
        busy = false;
        count0 = count1 = count2 = count3 = 0;
        sequence = 0;
        pieceIndex = 0;
    }

    public abstract void getOriginalData(OriginalDataCallback callback);

    public abstract void startRealtimeSpO2(RealtimeSpO2Callback callback);

    public abstract void onReceive(byte[] data);

    public abstract void stopReceiving();

    public abstract void resumeRealtime();

    /**
     * Each override forwards to exactly one method of this class, so a subclass implements only
     * the abstract methods above.
     */
    @Override
    public void startOriginalData(OriginalDataCallback callback) {
        getOriginalData(callback);
    }

    @Override
    public void startRealtimeSpo2(RealtimeSpO2Callback callback) {
        startRealtimeSpO2(callback);
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        onReceive(bytes);
    }

    @Override
    public void stopResponseTimer() {
        stopReceiving();
    }

    @Override
    public void cancelIdleTimer() {
        cancelResponseTimeout();
    }

    @Override
    public void stopRealtime() {
        resumeRealtime();
    }
}
