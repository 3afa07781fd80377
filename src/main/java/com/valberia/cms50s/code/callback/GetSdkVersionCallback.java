package com.valberia.cms50s.code.callback;

/**
 * 功能描述:获取SDK版本号回调
 */
public interface GetSdkVersionCallback {

    /**
     * 获取SDK版本号
     *
     * @param version 版本号
     */
    void onSuccess(String version);

}
