/*
 * Delegates to DownloadRequest.compareTo, so requests sort by creation sequence, earliest first.
 */
package com.solvanex.patient.utils.download;

import java.util.Comparator;

/**
 * 下载队列的排序规则: 先提交的请求先下载
 */
public class DownloadRequestComparable implements Comparator<DownloadRequest> {

    @Override
    public int compare(DownloadRequest lhs, DownloadRequest rhs) {
        return lhs.compareTo(rhs);
    }
}
