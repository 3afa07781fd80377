package com.valberia.cms50s.code.callback;

/**
 * 功能描述:删除数据回调
 */
public interface DeleteDataCallback extends CommunicateFailCallback {

    /**
     * 删除数据回调
     * @param result 删除结果
     */
    void onSuccess(int result);

}
