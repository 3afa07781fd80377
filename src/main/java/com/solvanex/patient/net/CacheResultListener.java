/*
 * Wraps another response listener so that successful results with non-null data are written to the
 * serializable disk cache under the given name before being forwarded; errors are forwarded only.
 */
package com.solvanex.patient.net;

import com.android.volley.VolleyError;
import com.solvanex.patient.Oranger;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.utils.SerializableDiskCache;

public class CacheResultListener<T> implements BaseVolley.ResponseListener<T> {

    private final String mCacheName;
    private final BaseVolley.ResponseListener<T> mListener;

    public CacheResultListener(String cacheName, BaseVolley.ResponseListener<T> listener) {
        mListener = listener;
        mCacheName = cacheName;
    }

    @Override
    public void onResponse(Result<T> tResult) {
        // A null result, null data or non-success result skips the write but is still forwarded
        // below, so the cache keeps its earlier entry.
        if (tResult != null && tResult.data != null && tResult.isSuccess()) {
            SerializableDiskCache.saveObject(tResult, mCacheName, Oranger.S_CONTEXT);
        }
        if (mListener != null) {
            mListener.onResponse(tResult);
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if (mListener != null) {
            mListener.onErrorResponse(volleyError);
        }
    }
}
