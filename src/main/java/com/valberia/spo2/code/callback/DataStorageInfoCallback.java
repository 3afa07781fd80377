/*
 * Reports the number of stored records in the given storage category, or failure through the
 * inherited onFail.
 */
package com.valberia.spo2.code.callback;

import com.valberia.spo2.code.bean.SystemParameter;

/**
 * 功能描述:数据存储信息回调
 */
public interface DataStorageInfoCallback extends CommunicateFailCallback {

    void onSuccess(SystemParameter.DataStorageInfo info, int count);

}
