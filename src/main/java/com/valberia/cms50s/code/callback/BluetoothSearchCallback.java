package com.valberia.cms50s.code.callback;

import android.bluetooth.le.ScanResult;

/**
 * 功能描述:蓝牙搜索回调
 */
public interface BluetoothSearchCallback {

    /**
     * 蓝牙搜索错误
     *
     * @param errorCode 错误码 @see {@link com.valberia.cms50s.code.bean.ValberiaSdkProfile}
     */
    void onSearchError(int errorCode);

    /**
     * 搜索到设备
     *
     * @param res 设备信息
     */
    void onValberiaDeviceFound(ScanResult res);

    /**
     * 搜索结束
     */
    void onSearchComplete();

}
