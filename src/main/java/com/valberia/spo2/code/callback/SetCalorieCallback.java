/*
 * Listener with two success overloads, a plain one and one carrying a sensitivity and a count.
 * Failures arrive through onFail.
 */
package com.valberia.spo2.code.callback;

import com.valberia.spo2.code.bean.SystemParameter;

/**
 * 功能描述:设置卡路里参数回调
 */
public interface SetCalorieCallback extends CommunicateFailCallback {

    void onSuccess();

    /** 旧协议设备返回步频灵敏度与计数 */
    void onSuccess(SystemParameter.StepsSensitivity sensitivity, int count);

}
