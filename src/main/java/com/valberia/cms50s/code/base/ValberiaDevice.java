/*
 * Abstract base for the supported device types: it holds the CommunicationManager that connect and
 * sendData forward to, a Timer, the connected flag and a status value. Subclasses supply the
 * device-specific commands, and each one reports through the callback passed to it. ValberiaSdk
 * reaches these commands only through isConnected, so setConnectStatus must be called when the
 * link comes up or goes down. setCommunicationManager must run before connect or sendData;
 * otherwise both do nothing.
 */
package com.valberia.cms50s.code.base;

import com.valberia.cms50s.code.callback.CancelConnectCallback;
import com.valberia.cms50s.code.callback.CommunicateCallback;
import com.valberia.cms50s.code.callback.ConnectCallback;
import com.valberia.cms50s.code.callback.DeleteDataCallback;
import com.valberia.cms50s.code.callback.DeviceStateCallback;
import com.valberia.cms50s.code.callback.GetDeviceBatteryCallback;
import com.valberia.cms50s.code.callback.GetDeviceTimeCallback;
import com.valberia.cms50s.code.callback.GetFirmwareVersionCallback;
import com.valberia.cms50s.code.callback.QueryDataStatusCallback;
import com.valberia.cms50s.code.callback.RealtimeCallback;
import com.valberia.cms50s.code.callback.SetDeviceTimeCallback;

import java.util.Timer;

/**
 * 功能描述:所有设备通用功能
 */
public abstract class ValberiaDevice {

    //已连接设备通信管理
    protected CommunicationManager communicationManager;
    //定时器
    protected Timer timer;
    //标识bluetooth连接状态
    protected boolean connected = false;
    //标识设备状态
    protected int currentStatus = -1;

    /**
     * 获取设备连接状态
     */
    public boolean isConnected() {
        // Starts false and changes only through setConnectStatus, so a new device reads as
        // disconnected until a subclass or its manager sets the flag.
        return connected;
    }

    /**
     * 结束当前定时器
     */
    public void cancelTimer() {
        // The null check makes cancelTimer harmless when no timer was started or it was already
        // cancelled.
        if (timer != null) {
            timer.cancel();
            // Dropping the reference makes a repeated call a no-op, and a subclass can tell from
            // null that no timer is running.
            timer = null;
        }
    }

    /**
     * 设置设备通信管理实例
     */
    public void setCommunicationManager(CommunicationManager mManager) {
        // The old manager is replaced without being disconnected or closed, so the caller must
        // shut it down first if needed.
        communicationManager = mManager;
    }

    /**
     * 连接设备
     */
    public void connect(ConnectCallback callback) {
        // Without a manager the call returns and the callback is never invoked, so the caller gets
        // no status at all.
        if (communicationManager != null) {
            communicationManager.connect(callback);
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        //子类实现
    }

    /**
     * 取消连接
     */
    public abstract void cancelConnect(CancelConnectCallback callback);

    /**
     * 获取设备状态
     */
    public abstract void getDeviceState(DeviceStateCallback callback);

    /**
     * 设置设备时间
     */
    public abstract void setDeviceTime(SetDeviceTimeCallback callback);

    /**
     * 获取设备时间
     */
    public abstract void getDeviceTime(GetDeviceTimeCallback callback);

    /**
     * 发送通信指令
     */
    public void sendData(byte[] data) {
        // With no manager set, the bytes are dropped without any error or callback.
        if (communicationManager != null) {
            communicationManager.sendData(data);
        }
    }

    /**
     * 数据类型解析
     */
    public void communicate(CommunicateCallback callback) {
        //子类实现
    }

    /**
     * 查询数据状态
     */
    public abstract void queryDataStatus(QueryDataStatusCallback callback);

    /**
     * 删除数据
     */
    public abstract void deleteData(DeleteDataCallback callback);

    /**
     * 获取设备电量
     */
    public abstract void getDeviceBattery(GetDeviceBatteryCallback callback);

    /**
     * 获取固件版本
     */
    public abstract void getFirmwareVersion(GetFirmwareVersionCallback callback);

    /**
     * 启动实时通信
     */
    public abstract void startRealtime(RealtimeCallback callback);

    /**
     * 停止实时通信
     */
    public abstract void stopRealtime();

    /**
     * 该设备特有处理
     */
    public void onDataReceived(byte[] data) {
        //子类实现
    }

    /**
     * 基础状态设置
     */
    public void setConnectStatus(boolean connect) {
        // ValberiaSdk forwards most commands only while this flag is true, so it gates every device
        // operation made through the SDK.
        connected = connect;
    }

    /**
     * 取消数据接收线程
     */
    public void cancelProcessThread() {
        //子类实现
    }

}
