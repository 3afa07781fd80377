/*
 * Ties one download to a row of the download table and reports what happens to it to a listener.
 * The constructor finds or inserts the row by url, so a download id exists from the start. It also
 * checks the segment records to decide whether earlier progress can be resumed. Download threads
 * read the size through getFileLength and watch the volatile cancel and delete flags. The deliver
 * methods write the outcome status into the row before telling the listener, and finished()
 * removes the request from its queue and, after a delete, removes the files and the row.
 */
package com.solvanex.patient.utils.download;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.solvanex.patient.utils.download.db.DownloadData;
import com.solvanex.patient.utils.download.db.DownloadDataDB;
import com.solvanex.patient.utils.download.db.DownloadDetailDataDB;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 下载请求. 描述一个要下载的文件(地址、保存路径、总大小), 对应 download 表中的一条记录,
 * 并把下载过程中的事件、进度和结果转交给 DownloadListener.
 */
public class DownloadRequest implements Comparable<DownloadRequest> {

    /** Gives every request a creation number so the queue can take them first come, first served. */
    private static final AtomicLong S_SEQUENCE = new AtomicLong();

    /** 资源地址 */
    String url;
    /** 是否为断点续传: 数据库中已有记录并且已经下载过一部分 */
    public boolean isResume = false;

    /**
     * Taken once at construction; incrementAndGet is atomic, so requests built on different
     * threads still get distinct, increasing numbers for compareTo.
     */
    private final long mSequence = S_SEQUENCE.incrementAndGet();
    private DownloadListener mDownloadListener;
    private Context mContext;
    private String mFilePath; // 下载目录
    private String mFileName; // 文件名, 也可以是带目录的全路径
    private long mTotalSize; // 文件总大小, 未知时为 0
    private long mDownloadId = -1; // download 表中的 id
    /**
     * Starts as ONESHOT, the value a newly inserted row stores; the constructor may switch it to
     * FINISHED, and the deliver methods replace it with the outcome.
     */
    private int mDownloadStatus = Constants.DownloadRequestStatus.ONESHOT;
    private int mDownloadExecuteStatus = DownloadInfo.STATUS_IDEL;
    private int mRetryCount = 0;
    private boolean mAllowMobileDownload = false;
    /**
     * These flags are volatile because the caller's thread sets them and the threads doing the
     * download read them.
     */
    private volatile boolean mCancel = false;
    private volatile boolean mDeleted = false;
    private volatile boolean mNeedDelete = false;
    private Bundle mExtra;
    private DownloadRequestQueue mRequestQueue;
    private DownloadDataDB mDownloadDB = new DownloadDataDB();

    /**
     * Looks the url up in the download table, inserting a new record when there is none, so the
     * request always has a download id for its segment records.
     *
     * @param fileName      文件名, 为空时从 url 中取
     * @param totalDataSize 文件总大小, 不大于 0 时下载前向服务器查询
     */
    public DownloadRequest(DownloadListener downloadListener, String url, String fileName,
                           long totalDataSize, Context context) {
        mDownloadListener = downloadListener;
        this.url = url;
        mContext = context;
        mTotalSize = totalDataSize;
        mFilePath = getDownloadPath();
        mFileName = TextUtils.isEmpty(fileName) ? getDownloadName(url) : fileName;

        // An existing row keeps its id; a positive size from the caller wins over the stored size.
        DownloadData downloadData = mDownloadDB.isExist(url);
        if (downloadData != null) {
            mDownloadId = downloadData.id;
            if (mTotalSize <= 0) {
                mTotalSize = downloadData.total_size;
            }
            // Resume only when the segment records hold completed bytes; a row with no progress
            // starts from zero.
            isResume = new DownloadDetailDataDB().queryCompleteSize(mDownloadId) > 0;
        } else {
            downloadData = new DownloadData();
            // mFilePath and mFileName are set above because getFullFilePath needs both to build
            // the stored path.
            downloadData.file_name = mFileName;
            downloadData.file_path = getFullFilePath();
            downloadData.url = url;
            downloadData.total_size = mTotalSize;
            downloadData.request_time = System.currentTimeMillis();
            downloadData.download_status = mDownloadStatus;
            mDownloadId = mDownloadDB.insertDownloadData(downloadData);
        }

        // Checked after the row lookup, so an already downloaded file still has a download id;
        // FINISHED is set in memory only and is not written to the row.
        if (DownloadManager.isDownloaded(url, mFilePath, mFileName)) {
            mDownloadStatus = Constants.DownloadRequestStatus.FINISHED;
        }
    }

    /**
     * 下载目录
     */
    public static String getDownloadPath() {
        return DownloadManager.getDownloadPath();
    }

    /**
     * 从 url 中取文件名: 最后一个 "/" 之后、"?" 之前的部分
     */
    public static String getDownloadName(String url) {
        // Example: "a/b.apk?x=1" is cut at '?' to "a/b.apk" and yields "b.apk"; with no '/'
        // lastIndexOf gives -1 and the whole string is kept; a trailing '/' yields "".
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public Context getContext() {
        return mContext;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    /**
     * @return Constants.DownloadRequestStatus 中的状态, FINISHED 表示文件已经下载好
     */
    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    /**
     * 文件总大小, 未知时向服务器查询并写回数据库
     */
    public long getFileLength() throws DownloadException {
        // The server is asked only while the size is unknown. The answer is stored in the row, so
        // a later request for the same url picks it up in the constructor. If the query throws,
        // nothing is stored.
        if (mTotalSize <= 0) {
            mTotalSize = new PunchBoxDownloadConnection(mContext).getContentLength(url);
            ContentValues values = new ContentValues();
            values.put(DownloadDataDB.COLUMN_TOTAL_SIZE, mTotalSize);
            mDownloadDB.updateDwonloadDataById(mDownloadId, values);
        }
        return mTotalSize;
    }

    public void setAllowMobileDownload(boolean allowMobileDownload) {
        mAllowMobileDownload = allowMobileDownload;
    }

    public boolean isAllowMobileDownload() {
        return mAllowMobileDownload;
    }

    /**
     * @param status DownloadInfo 中的状态, 由调度线程在开始执行时设置
     */
    public void setDownloadExecuteStatus(int status) {
        mDownloadExecuteStatus = status;
    }

    /**
     * Read by DownloadRequestQueue.isDownloading, together with membership in the queue's set.
     */
    int getDownloadExecuteStatus() {
        return mDownloadExecuteStatus;
    }

    /**
     * 取消下载; 正在下载的分段线程读到取消标记后停止
     */
    public void cancel() {
        mCancel = true;
    }

    public boolean isCancel() {
        return mCancel;
    }

    /**
     * 删除正在下载的请求: 取消下载, 结束后删除数据库记录
     *
     * @param isDeleteFile 是否同时删除已下载的文件
     */
    public void delete(boolean isDeleteFile) {
        // The flags are set before cancel(), so a download thread that stops on the cancel flag
        // already sees mDeleted and reports a delete event rather than a pause.
        mNeedDelete = isDeleteFile;
        mDeleted = true;
        cancel();
    }

    /**
     * 结束后是否要删除已下载的文件
     */
    public boolean isNeedDelete() {
        return mNeedDelete;
    }

    public void replaceExtra(Bundle extra) {
        mExtra = extra;
    }

    /**
     * Retries errors that a new attempt can get past (connection, socket, size query, incomplete
     * segments), at most Constants.DOWNLOAD_REQUEST_MAX_RETRY times.
     */
    public boolean canRetryDownload(int errorCode) {
        // The limit is checked first, and the count rises only for the listed codes: other codes
        // never use up a retry, and once the limit is reached every code gets false.
        if (mRetryCount >= Constants.DOWNLOAD_REQUEST_MAX_RETRY) {
            return false;
        }
        switch (errorCode) {
            case DownloadException.ERROR_CODE_HTTP_CONNECTION_ERROR:
            case DownloadException.ERROR_CODE_RE_DOWNLOAD:
            case DownloadException.ERROR_CODE_READ_SOCKET_FAILED:
            case DownloadException.ERROR_CODE_CLOSE_FILE_FAILED:
            case DownloadException.ERROR_CODE_GETSIZE_TIMEOUT:
            case DownloadException.ERROR_CODE_SOME_THREAD_FAILED_OR_CANCELED:
                mRetryCount++;
                return true;
            default:
                return false;
        }
    }

    void setRequestQueue(DownloadRequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }

    /**
     * 请求结束(完成、失败或在队列中被取消): 移出请求队列, 被删除的请求清理文件和数据库记录
     */
    public void finished() {
        // Reset to idle before leaving the queue, so isDownloading answers false from here on.
        mDownloadExecuteStatus = DownloadInfo.STATUS_IDEL;
        if (mRequestQueue != null) {
            mRequestQueue.finish(this);
        }
        // delete() only sets flags; the files and the row are removed here, once the request has
        // ended.
        if (mDeleted) {
            if (mNeedDelete) {
                // Both the partial temp file and the finished file are removed.
                DownloadUtil.getTempFile(mFilePath, mFileName).delete();
                new File(getFullFilePath()).delete();
            }
            // The row goes whenever the request was deleted, even when the files are kept.
            mDownloadDB.deleteDownloadDataById(mDownloadId);
        }
    }

    public void onDownloadEvent(int event) {
        if (mDownloadListener != null) {
            mDownloadListener.onDownloadEvent(this, event);
        }
    }

    public void onDownloadProcess(long completeSize) {
        if (mDownloadListener != null) {
            // mTotalSize may still be 0 here when the size was unknown and getFileLength has not
            // run.
            mDownloadListener.onProcess(this, completeSize, mTotalSize);
        }
    }

    public void deliverDownloadSuccessResponse(DownloadResponse response) {
        // The status is written to memory and to the row before the listener hears of it.
        updateDownloadStatus(Constants.DownloadRequestStatus.FINISHED);
        if (mDownloadListener != null) {
            mDownloadListener.onDownloadComplete(response);
        }
    }

    /**
     * A cancelled request reports a pause event (or a delete event when it was deleted) instead of
     * an error.
     */
    public void deliverDownloadError(DownloadException exception) {
        // A paused request stores CANCELED; a deleted one writes nothing, because finished()
        // removes its row.
        if (mCancel) {
            if (!mDeleted) {
                updateDownloadStatus(Constants.DownloadRequestStatus.CANCELED);
            }
            onDownloadEvent(mDeleted ? DownloadListener.EVENT_DELETE : DownloadListener.EVENT_PAUSE);
            return;
        }
        // Any error not caused by a cancel stores INTERRUPT.
        updateDownloadStatus(Constants.DownloadRequestStatus.INTERRUPT);
        if (mDownloadListener != null) {
            mDownloadListener.onDeownloadError(this, exception);
        }
    }

    /**
     * Earlier requests come first.
     */
    @Override
    public int compareTo(DownloadRequest another) {
        // Long.compare rather than subtraction, so large numbers cannot overflow; the request
        // created first compares lower.
        return Long.compare(mSequence, another.mSequence);
    }

    private void updateDownloadStatus(int status) {
        mDownloadStatus = status;
        ContentValues values = new ContentValues();
        values.put(DownloadDataDB.COLUMN_DOWNLOAD_STATUS, status);
        mDownloadDB.updateDwonloadDataById(mDownloadId, values);
    }

    /**
     * 带名字的全路径, 与 DownloadUtil 的规则一致: 文件名已以目录开头时就是全路径
     */
    private String getFullFilePath() {
        // Example: path "/d" with name "x.apk" gives "/d/x.apk"; the name "/d/x.apk" is kept as
        // is; a null path leaves the name alone.
        if (mFilePath == null || mFileName.startsWith(mFilePath)) {
            return mFileName;
        }
        return mFilePath + File.separator + mFileName;
    }
}
