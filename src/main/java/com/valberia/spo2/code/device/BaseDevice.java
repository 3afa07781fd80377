/*
 * Abstract base for BLE oximeter devices. It keeps per-operation state, writes command bytes
 * through the GATT write characteristic and runs a single reply timeout. ValberiaSdk calls
 * setConnection first and then the operations. Subclasses implement the abstract operations and
 * onDataReceived, fill the protected buffers and report through the callback helpers. initCmd
 * records the running operation and nextReqCmd the awaited reply; timeout reports nextReqCmd as
 * the error code to the callback given to startTimeout. A sync ends in callbackSyncEnd, which
 * chooses End or Empty by whether any result was delivered, and release stops every timer and
 * drops the connection.
 */
package com.valberia.spo2.code.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.valberia.spo2.code.bean.DayStepsData;
import com.valberia.spo2.code.bean.FiveMinStepsData;
import com.valberia.spo2.code.bean.PieceData;
import com.valberia.spo2.code.bean.SpO2PointData;
import com.valberia.spo2.code.bean.SystemParameter;
import com.valberia.spo2.code.callback.CancelConnectCallback;
import com.valberia.spo2.code.callback.CommunicateCallback;
import com.valberia.spo2.code.callback.CommunicateFailCallback;
import com.valberia.spo2.code.callback.DataStorageInfoCallback;
import com.valberia.spo2.code.callback.DeleteDataCallback;
import com.valberia.spo2.code.callback.GetFirmwareVersionCallback;
import com.valberia.spo2.code.callback.GetStorageModeCallback;
import com.valberia.spo2.code.callback.OriginalDataCallback;
import com.valberia.spo2.code.callback.RealtimeCallback;
import com.valberia.spo2.code.callback.RealtimeSpO2Callback;
import com.valberia.spo2.code.callback.SetCalorieCallback;
import com.valberia.spo2.code.callback.SetHeightCallback;
import com.valberia.spo2.code.callback.SetStepsTimeCallback;
import com.valberia.spo2.code.callback.SetWeightCallback;
import com.valberia.spo2.code.callback.StorageModeCallback;
import com.valberia.spo2.code.protocol.CommandBuilder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 功能描述:BLE血氧设备的公共状态、命令发送与应答超时. 子类解析设备帧.
 */
public abstract class BaseDevice {

    /** 等待设备应答的时间 */
    public static final long RESPONSE_TIMEOUT = 5000L;

    // 当前操作 (3 同步, 4 实时, 6 删除, 7 实时血氧, 15 固件版本 …) 与请求/期待的应答
    protected int initCmd, curReqCmd, nextReqCmd;
    // 同步状态
    protected int dataType, count, wavere, curChooseData, curChooseType, waveChooseType;
    protected int curPieceIndex, curPieceLength, curPiecePackageCount, lastPieceFlag, lastPiecePackageCount;
    protected int totalPackageCount, totalPointCount, totalDayStepCount, totalStepNewDataPointCount;
    protected int spo2WavePckData, pieceState, protocolVersion;
    /**
     * isCommunicating stops communicate from restarting a running sync and stops callbackSyncEnd
     * from ending one twice. isRealtimeRunning is cleared by resetRealtime.
     */
    protected boolean isCommunicating, isDeleteData, isExistPi, isRealtimeRunning;
    protected int[] curPieceSpo2Buffer, curPiecePrBuffer, curPiecePiBuffer, prBuffer, piBuffer, piBufferfor,
            IPBufferfor, spo2Buffer0x21, spo2WaveBuffer, prWaveBuffer, prwaveCBuffer, spo2WaveCBuffer;
    protected short[] stepFiveDataBean;
    protected String curPieceStartTime, realWaveStartTime;
    protected ArrayList<SpO2PointData> step10PointList;
    protected ArrayList<DayStepsData> dayStepList;
    protected FiveMinStepsData stepNewData;
    protected ArrayList<FiveMinStepsData> stepNewDataList;
    /**
     * ConcurrentLinkedQueue lets one thread add received bytes while another removes them. release
     * clears it so a later connection does not start on leftover bytes.
     */
    protected ConcurrentLinkedQueue<Byte> receiveQueue = new ConcurrentLinkedQueue<Byte>();
    // idleTimer 子类的空闲看护; realtimeTimer 定时重发实时请求
    protected Timer idleTimer, realtimeTimer;
    /**
     * Set by setConnection and nulled by release. sendCommand silently drops commands while this
     * or writeCharacteristic is null.
     */
    protected BluetoothGatt connection;
    protected BluetoothGattCharacteristic writeCharacteristic;

    /**
     * One stored listener per operation. getFailCallback picks among them by initCmd, and
     * communicate overwrites communicateCallback each time it starts.
     */
    protected CommunicateCallback communicateCallback;
    protected DeleteDataCallback deleteDataCallback;
    protected CancelConnectCallback cancelConnectCallback;
    protected GetFirmwareVersionCallback getFirmwareVersionCallback;
    protected GetStorageModeCallback getStorageModeCallback;
    protected StorageModeCallback storageModeCallback;
    protected OriginalDataCallback originalDataCallback;
    protected RealtimeCallback realtimeCallback;
    protected RealtimeSpO2Callback realtimeSpO2Callback;
    protected SetCalorieCallback setCalorieCallback;
    protected SetHeightCallback setHeightCallback;
    protected SetStepsTimeCallback setStepsTimeCallback;
    protected SetWeightCallback setWeightCallback;
    protected DataStorageInfoCallback dataStorageInfoCallback;

    // 应答超时
    private Timer timeoutTimer;
    /**
     * At most one task is pending: startTimeout cancels the previous task before scheduling a new
     * one on the shared timer.
     */
    private TimerTask timeoutTask;
    // 本次同步是否已回调过数据
    private boolean dataDelivered;

    /**
     * Must be called before any command, because sendCommand ignores commands while these fields
     * are null. ValberiaSdk calls it right after creating the device.
     */
    public void setConnection(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        connection = gatt;
        writeCharacteristic = characteristic;
    }

    /**
     * 发送命令 (各线程都会调用, 特征值与写入须成对)
     */
    public synchronized void sendCommand(byte[] command) {
        if (connection == null || writeCharacteristic == null) {
            return;
        }
        // setValue and writeCharacteristic act on one shared characteristic object. Another
        // thread's setValue between them would send that thread's bytes instead, so both run under
        // the method lock.
        writeCharacteristic.setValue(command);
        connection.writeCharacteristic(writeCharacteristic);
    }

    /**
     * 同步设备数据: 先读设备信息, 由协议版本决定后续流程
     */
    public void communicate(CommunicateCallback callback) {
        // A second call while a sync is running returns at once and never notifies its callback.
        if (isCommunicating) {
            return;
        }
        communicateCallback = callback;
        isCommunicating = true;
        // Reset so callbackSyncEnd can tell whether this particular sync delivered anything.
        dataDelivered = false;
        dataType = 0;
        count = 0;
        wavere = 0;
        // initCmd 3 makes getFailCallback return communicateCallback.
        initCmd = 3;
        // If the first reply never comes, this value is what onFail receives.
        nextReqCmd = 0x820102;
        // The timer starts before the command is written, so a write that never gets a reply still
        // ends in a timeout.
        startTimeout(communicateCallback);
        sendCommand(CommandBuilder.requestDeviceInfo());
    }

    /**
     * 开始等待应答; 超时后停止接收, 以期待的应答 (nextReqCmd) 回调失败
     */
    protected synchronized void startTimeout(final CommunicateFailCallback callback) {
        // Cancelling first keeps an older task from firing and failing the new operation.
        removeCallback();
        // The Timer thread is created lazily and reused. release cancels and nulls it, so the next
        // call here creates a new one.
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
        }
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                timeout(callback);
            }
        };
        // A task scheduled at time t runs timeout(callback) at t + 5000 ms unless removeCallback
        // cancels it first.
        timeoutTimer.schedule(timeoutTask, RESPONSE_TIMEOUT);
    }

    /**
     * Behaves exactly like startTimeout, so the 5000 ms countdown starts over from the call.
     */
    protected void restartTimeout(CommunicateFailCallback callback) {
        startTimeout(callback);
    }

    protected void stopTimeout(CommunicateFailCallback callback) {
        removeCallback();
    }

    /**
     * 取消等待中的应答超时
     */
    protected synchronized void removeCallback() {
        // Cancelling only the task leaves the Timer thread alive for the next startTimeout.
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * 结束等待: 取消应答超时与空闲看护
     */
    protected void stopIdleTimer() {
        // Clears the shared reply timeout, then lets the subclass cancel its own idle timer.
        removeCallback();
        cancelIdleTimer();
    }

    /**
     * 设备未应答
     */
    public void timeout(CommunicateFailCallback callback) {
        // Runs on the Timer thread. It stops the subclass and shared timers, ends any sync and
        // realtime session without their end callbacks, and then reports nextReqCmd. For example,
        // if the device-info request in communicate gets no reply, onFail receives the value set
        // there.
        stopResponseTimer();
        stopIdleTimer();
        resetCommunicate();
        resetRealtime();
        if (callback != null) {
            callback.onFail(nextReqCmd);
        }
    }

    /**
     * 当前操作的失败回调
     */
    public CommunicateFailCallback getFailCallback() {
        // Maps the running operation to its listener. initCmd values with no case, such as the
        // initial 0, yield null, so callers must check the result.
        switch (initCmd) {
            case 3:
                return communicateCallback;
            case 4:
                return realtimeCallback;
            case 6:
                return deleteDataCallback;
            case 7:
                return realtimeSpO2Callback;
            case 12:
                return originalDataCallback;
            case 15:
                return getFirmwareVersionCallback;
            default:
                return null;
        }
    }

    /**
     * Blocks the calling thread. On interrupt it returns early and sets the interrupt flag again
     * so callers can still see it.
     */
    protected void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each callback helper sets dataDelivered before notifying, so data counts as delivered for
     * the end-of-sync choice even when communicateCallback is null.
     */
    protected void callbackPieceData(PieceData pieceData) {
        dataDelivered = true;
        if (communicateCallback != null) {
            communicateCallback.onEachPieceDataResult(pieceData);
        }
    }

    protected void callbackPointData(ArrayList<SpO2PointData> points) {
        dataDelivered = true;
        if (communicateCallback != null) {
            communicateCallback.onPointSpO2DataResult(points);
        }
    }

    protected void callbackDayStepsData(ArrayList<DayStepsData> list) {
        dataDelivered = true;
        if (communicateCallback != null) {
            communicateCallback.onDayStepsDataResult(list);
        }
    }

    protected void callbackFiveMinStepsData(ArrayList<FiveMinStepsData> list) {
        dataDelivered = true;
        if (communicateCallback != null) {
            communicateCallback.onFiveMinStepsDataResult(list);
        }
    }

    /**
     * 一类数据收完
     */
    protected void callbackNextData() {
        // Here, finishing one category ends the whole sync; the method is protected, so subclasses
        // can override it.
        callbackSyncEnd();
    }

    /**
     * 同步结束: 收到过数据则结束回调, 否则无数据回调
     */
    protected void callbackSyncEnd() {
        // After a timeout or an earlier end, isCommunicating is already false, so the listener
        // hears End or Empty at most once per sync.
        if (!isCommunicating) {
            return;
        }
        // Cleared before the listener runs, so a listener that starts a new communicate from
        // inside the callback is not turned away.
        resetCommunicate();
        if (communicateCallback != null) {
            if (dataDelivered) {
                communicateCallback.onDataResultEnd();
            } else {
                communicateCallback.onDataResultEmpty();
            }
        }
    }

    protected void resetCommunicate() {
        isCommunicating = false;
    }

    protected void resetRealtime() {
        // A cancelled Timer cannot schedule again, so the reference is nulled and a new timer is
        // needed next time.
        isRealtimeRunning = false;
        if (realtimeTimer != null) {
            realtimeTimer.cancel();
            realtimeTimer = null;
        }
    }

    /**
     * Called by ValberiaSdk on disconnect. It stops the idle and reply timers, shuts down the
     * timeout thread, clears sync and realtime state without callbacks, drops pending bytes and
     * the GATT handle. writeCharacteristic stays set, but sendCommand still returns early because
     * connection is null.
     */
    public void release() {
        stopIdleTimer();
        // Uses the same lock as startTimeout and removeCallback, so the timer is not cancelled
        // while a task is being scheduled on it.
        synchronized (this) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        }
        resetRealtime();
        resetCommunicate();
        receiveQueue.clear();
        connection = null;
    }

    /**
     * Called first in timeout, before the shared timers are cleared.
     */
    public abstract void stopResponseTimer();

    public abstract void setCalorie(int height, int weight, SystemParameter.StepsSensitivity sensitivity,
                                    SetCalorieCallback callback);

    public abstract void setStepsTime(int period, int hour, SetStepsTimeCallback callback);

    public abstract void setHeight(int height, SetHeightCallback callback);

    public abstract void setWeight(int weight, SetWeightCallback callback);

    public abstract void setStorageMode(SystemParameter.StorageMode mode, StorageModeCallback callback);

    public abstract void cancelConnect(CancelConnectCallback callback);

    public abstract void deleteData(DeleteDataCallback callback);

    public abstract void getFirmwareVersion(GetFirmwareVersionCallback callback);

    public abstract void getStorageMode(GetStorageModeCallback callback);

    public abstract void startOriginalData(OriginalDataCallback callback);

    public abstract void startRealtime(RealtimeCallback callback);

    public abstract void startRealtimeSpo2(RealtimeSpO2Callback callback);

    /**
     * Receives every raw notification payload from ValberiaSdk, on the GATT callback thread.
     */
    public abstract void onDataReceived(byte[] bytes);

    /**
     * Called from stopIdleTimer and so from timeout and release; it must cancel whatever idle
     * timer the subclass keeps.
     */
    public abstract void cancelIdleTimer();

    public abstract void stopRealtime();
}
