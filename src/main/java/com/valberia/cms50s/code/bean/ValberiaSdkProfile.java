package com.valberia.cms50s.code.bean;

/**
 * 功能描述:SDK使用到的不错错误标识
 */

public interface ValberiaSdkProfile {

    /**
     * 出错提示：设备不存在
     */
    int NOT_SUPPORTED_DEVICE = 0; //设备为空

    /**
     * 出错提示：蓝牙
     */
    int NO_BLUETOOTH = 0; //当前无蓝牙设备
    /**
     * NO_BLUETOOTH shares value 0 with NOT_SUPPORTED_DEVICE; a listener cannot tell them apart by
     * number alone and must rely on which callback reported it.
     */
    int NO_SUPPORTED_BLUETOOTH_TYPE = 1; //不支持的蓝牙设备


    /**
     * 状态类型：蓝牙
     */
    int BLUETOOTH_CLOSE = 1; //蓝牙未开启

    /**
     * 状态类型：服务
     */
    int NO_SERVICE_FOUND = 5; //未发现服务
    /**
     * These values share the numeric space of the connection states below, so they stay distinct
     * from 2, 3, 8 and 9.
     */
    int SERVICE_FOUND = 4; //已发现服务


    /**
     * 状态类型：特征
     */
    int NOTIFY_SUCCESS = 6; //开启成功
    int NOTIFY_FAILED = 7; //开启失败


    /**
     * 状态类型：bluetooth连接
     */
    int STATE_DISCONNECTED = 2;
    int STATE_CONNECTED = 3;
    /**
     * Codes 2, 3, 8 and 9 go to ConnectCallback, so they must not clash with the other values sent
     * there.
     */
    int STATE_ABNORMAL_DISCONNECTED = 8; //异常断开
    int STATE_CANCEL_CONNECT = 9; //取消连接

    /**
     * 状态类型：通信失败，遍历
     */
    int COMMUNICATE_DISCONNECT_FAIL = 0; //设备连接断开
    /**
     * Failure codes reach CommunicateFailCallback.onFail and overlap values used elsewhere, such
     * as 0 for NOT_SUPPORTED_DEVICE, so they are read only together with the failing call.
     */
    int COMMUNICATE_SETTIME_FAIL = 1; //设置时间失败
    int COMMUNICATE_DEVICE_STATE_FAIL = 3; //获取设备状态失败
    int COMMUNICATE_CONTINUES_PR_INFO_FAIL = 4; //脉率持续数据信息通信失败
    int COMMUNICATE_CONTINUES_SPO2_INFO_FAIL = 5; //血氧持续数据信息通信失败
    int COMMUNICATE_CONTINUES_PR_FAIL = 6; //脉率持续数据通信失败
    int COMMUNICATE_CONTINUES_SPO2_FAIL = 7; //血氧持续数据通信失败
    int COMMUNICATE_DELETE_PR_FAIL = 8; //删除脉率持续数据失败
    int COMMUNICATE_DELETE_SPO2_FAIL = 9; //删除血氧持续数据失败
    int COMMUNICATE_SYSTEM_FAIL = 10; //系统错误
    int COMMUNICATE_DEVICE_TIME_FAIL = 11; //获取设备时间失败
    int COMMUNICATE_DEVICE_BATTERY_FAIL = 12; //获取设备电量失败
    int COMMUNICATE_START_REALTIME_FAIL = 13; //启动实时数据通信失败
    int COMMUNICATE_STOP_REALTIME_FAIL = 14; //停止实时数据通信失败
    int COMMUNICATE_DEVICE_FIRMWARE_VERSION_FAIL = 15; //获取设备固件版本失败

    /**
     * 状态类型：取消连接，设备被动断开
     */
    int DEVICE_CANCEL_CONNECT_FAIL = 2; //设备取消连接失败

    /**
     * 状态类型：设备状态
     */
    int DEVICE_ELECTRIC_NOT_ENOUGH = 1; //设备电量不足
    /**
     * 0x7F (127) marks a status the device does not report; probe, storage and charge reuse the
     * same marker.
     */
    int DEVICE_ELECTRIC_LOW = 0x7F; //设备电量低

    int DEVICE_ELECTRIC_NORMAL = 0; //设备电量正常
    int DEVICE_PROBE_ERROR = 3; //探头错误
    int DEVICE_PROBE_UNIDENTIFIED = 2; //设备未识别到手指
    int DEVICE_PROBE_NORMAL = 4; //设备探头正常
    int DEVICE_PROBE_NOT_SUPPORT = 0x7F;

    /**
     * These two values overlap DEVICE_ELECTRIC_NOT_ENOUGH and DEVICE_PROBE_NORMAL... in range, so
     * the callback parameter decides their meaning.
     */
    int DEVICE_PROBE_NORMAL_IDENTIFIED_FINGER = 1; //设备探头正常(识别手指)
    int DEVICE_PROBE_NORMAL_UNIDENTIFIED_FINGER = 0; //设备探头正常(未识别手指)

    int DEVICE_STORAGE_ENOUGH = 0; //设备存储空间足够
    int DEVICE_STORAGE_NOT_SUPPORT = 0x7F;
    int DEVICE_STORAGE_NOT_ENOUGH = 1; //设备存储空间不足
    int DEVICE_STORAGE_FULLL = 2; //设备存储已满

    int DEVICE_STORAGE_COMMUNICATE_FAIL = 16;

    int DEVICE_CHARGE_NOT_SUPPORT = 0x7F;
    int DEVICE_CHARGE_NOT = 0; //设备未充电
    int DEVICE_CHARGE_ING = 1; //设备充电中

    int COMMUNICATE_CLOSE_STORAGE_FAIL = 2;

    /**
     * 状态类型：bluetooth连接状态
     */
    int DEVICE_CONNECTING = 10; //设备连接中
    /**
     * 10 and 11 are sent by ValberiaSdk.connect when a connect call arrives while one is already in
     * progress.
     */
    int DEVICE_CONNECTED_SUCCESS = 11; //设备连接成功

    //当前SDK版本号
    String SDK_VERSION = "1.4";

}
