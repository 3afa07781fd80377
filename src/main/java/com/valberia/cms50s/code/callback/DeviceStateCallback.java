package com.valberia.cms50s.code.callback;

/**
 * 功能描述:获取设备状态接口
 */
public interface DeviceStateCallback extends CommunicateFailCallback {

    /**
     * 获取设备状态
     *
     * @param deviceElectric 设备电量 @see {@link com.valberia.cms50s.code.bean.ValberiaSdkProfile#DEVICE_ELECTRIC_NORMAL}
     * @param deviceProbe 探头状态 @see {@link com.valberia.cms50s.code.bean.ValberiaSdkProfile#DEVICE_PROBE_ERROR}
     * @param deviceStorage 存储器状态 @see {@link com.valberia.cms50s.code.bean.ValberiaSdkProfile#DEVICE_STORAGE_ENOUGH}
     * @param deviceCharge 充电状态 @see {@link com.valberia.cms50s.code.bean.ValberiaSdkProfile#DEVICE_CHARGE_NOT}
     */
    void onDeviceStatus(int deviceElectric, int deviceProbe, int deviceStorage, int deviceCharge);

}
