package com.solvanex.patient.utils.crop;

import java.util.concurrent.ExecutionException;

/**
 * cancel future
 *
 * @param <T> 结果类型
 */
public interface Cancelable<T> {

    /**
     * 请求取消
     */
    boolean requestCancel();

    /**
     * 返回结果
     */
    T get() throws InterruptedException, ExecutionException;

    /**
     * 等待
     */
    void await() throws InterruptedException;

}
