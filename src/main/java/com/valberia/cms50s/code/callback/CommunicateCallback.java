package com.valberia.cms50s.code.callback;

import com.valberia.cms50s.code.bean.ResultData;

/**
 * 功能描述:通信回调
 */
public interface CommunicateCallback extends CommunicateFailCallback {

    /**
     * 通信成功回调
     *
     * @param result 通信数据
     */
    void onSuccess(ResultData result);

}
