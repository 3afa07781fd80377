/*
 * Keeps one process-wide download controller. It turns add, cancel, delete and resume calls into
 * NormalDownloadRequest objects placed on a PriorityRequestQueue, and tracks each task's state in
 * an in-memory map keyed by URL. At construction the map is rebuilt from the download database and
 * the per-part detail database, so records from earlier runs reappear with their saved sizes. The
 * queue reports back through the DownloadListener methods implemented here; these update the map,
 * compute a transfer rate, and forward each callback to registered observers on the main thread,
 * with progress throttled by REFRESH_GAP. Static helpers build the download directory under the
 * app's external cache folder.
 */
package com.solvanex.patient.utils.download;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.solvanex.patient.Oranger;
import com.solvanex.patient.R;
import com.solvanex.patient.utils.Utils;
import com.solvanex.patient.utils.download.db.DownloadData;
import com.solvanex.patient.utils.download.db.DownloadDataDB;
import com.solvanex.patient.utils.download.db.DownloadDetailDataDB;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载控制器 . 集成断点续传、多线程下载、进度上报、多任务下载 等功能 .
 */
public class DownloadManager implements DownloadListener {
    /**
     * Application context given to every new request and used to read string resources for the
     * notification text.
     */
    private Context mContext = null;// 上下文
    /**
     * Cleared by shutDown, so the next getInstance call builds a fresh manager and re-runs init.
     */
    private static DownloadManager S_INSTANCE = null; // 单例实例
    private PriorityRequestQueue mDownloadQueues = null;// 请求队列
    /**
     * Static, so registered observers outlive shutDown and the recreation of the instance. Every
     * access locks this list, and callbacks iterate over a copy from snapshotObservers, so an
     * observer may unregister itself during a callback.
     */
    private static ArrayList<DownloadListener> observerList = new ArrayList<DownloadListener>();
    /** 下载目录名 */
    private static final String DOWNLOAD_DIR = "Download";
    /** 下载数据库操作对象 */
    private DownloadDataDB mDownloadDB = new DownloadDataDB();
    /**
     * Holds per-part records; queryDownloadDetail reads the completed size from it by download id
     * and clears it when the file is gone.
     */
    private DownloadDetailDataDB mDetailDB = new DownloadDetailDataDB();
    /**
     * Set at the end of init and cleared by shutDown; while false, postDownload logs and drops
     * every request.
     */
    private boolean isInit;
    /**
     * Filled from a WebView's user-agent string in the constructor and public static, so it can be
     * read without a manager reference.
     */
    public static String USER_AGENT = "";
    /**
     * Handed to the queue, and also used directly by postDownload to report illegal URLs and
     * already-finished requests without queuing them.
     */
    private Delivery mDelivery;

    /** 所有下载任务 */
    private LinkedHashMap<String, DownloadInfo> allTasks = null;

    /**
     * Copied into each new request by beginDownload, and pushed to the queue by
     * setDownloadMobileConnection when it changes.
     */
    private boolean downloadMobileConnection = false;

    /**
     * The notification methods do nothing unless both this and mNotification are non-null.
     */
    private NotificationManager mNotifyManager = null;
    private Notification mNotification = null;// 默认的notification

    private DownloadManager(Context context) {
        mContext = context;
        USER_AGENT = new WebView(mContext).getSettings().getUserAgentString();
        mDelivery = new DownloadDelivery();
        mDownloadQueues = new PriorityRequestQueue(mDelivery,
                Constants.MULTI_DISPATCHER_COUNT);
        // init calls queryDownloadDetail, which asks mDownloadQueues whether each URL is
        // downloading, so the queue must be built before this call.
        init();
    }

    /**
     * 创建单例
     */
    public static synchronized DownloadManager getInstance(Context context) {

        // The method is already synchronized, so the inner check runs under two locks. Only the
        // context from the first successful call is kept; later contexts are ignored until
        // shutDown clears the instance.
        if (null == S_INSTANCE) {
            synchronized (DownloadManager.class) {
                if (null == S_INSTANCE) {
                    S_INSTANCE = new DownloadManager(context);
                }
            }
        }
        return S_INSTANCE;
    }

    /**
     * 初始化
     */
    private void init() {
        if (Utils.isExternalStorageAvailable()) {
            ContentValues values = new ContentValues();
            values.put("download_status", Constants.DownloadRequestStatus.INTERRUPT);
        }
        allTasks = new LinkedHashMap<>();
        // 初始化一些状态未知的请求，可能它们已经下载完成了或者处于异常状态，不能确定
        ArrayList<DownloadData> list = getAllQuestsInDB();
        DownloadInfo downloadInfo;
        if (null != list && list.size() > 0) {
            for (DownloadData info : list) {
                downloadInfo = queryDownloadDetail(info.url);
                if (null != downloadInfo) {
                    // The restored size becomes the baseline for the rate computed in onProcess.
                    downloadInfo.lastCompleteSize = downloadInfo.completeSize;
                    allTasks.put(info.url, downloadInfo);
                }
            }
        }
        // Marked only after the map is filled, so postDownload accepts requests only once restored
        // tasks are in place.
        isInit = true;
    }

    /**
     * Stops the queue and drops the singleton. This instance then rejects new requests, but the
     * static observer list is left untouched.
     */
    public synchronized void shutDown() {
        mDownloadQueues.shutDown();
        S_INSTANCE = null;
        isInit = false;
    }

    /**
     * 支持外部添加自定义的观察者
     */
    public void AddObserver(DownloadListener listener) {
        if (listener != null) {
            synchronized (observerList) {
                // Duplicate registrations are ignored, so each listener gets each callback once.
                if (!observerList.contains(listener)) {
                    observerList.add(listener);
                }
            }
        }
    }

    /**
     * 删除外部自定义的观察者
     */
    public void RemoveObserver(DownloadListener listener) {
        if (listener != null) {
            synchronized (observerList) {
                observerList.remove(listener);
            }
        }
    }

    /**
     * 供外部调用的接口, 添加下载任务
     *
     * @param url           资源地址
     * @param fileName      文件名
     * @param totalDataSize 待下载文件总大小
     * @return 是否为断点续传
     */
    public boolean addDownload(String url, String fileName, long totalDataSize) {

        boolean result = false;
        // The request is queued before the map is touched. The returned value is the request's
        // isResume flag, read after postDownload even when postDownload rejected the request.
        result = beginDownload(url, fileName, totalDataSize);

        synchronized (allTasks) {
            DownloadInfo info = allTasks.get(url);
            if (info != null) {
                // 0: 排队中
                info.status = DownloadInfo.STATUS_IDEL;
            } else {
                // Add from db.
                info = queryDownloadDetail(url);
                // A URL with no record in memory or in the database gets no map entry, so
                // getAllTasks and the status callbacks do not track it.
                if (null != info) {
                    info.status = DownloadInfo.STATUS_IDEL;
                    info.totalSize = totalDataSize;
                    allTasks.put(url, info);
                }

            }
        }

        return result;
    }

    /**
     * 获取数据库中所有的数据
     */
    public ArrayList<DownloadData> getAllQuestsInDB() {
        // May return null or an empty list; init handles both.
        return mDownloadDB.queryAll();
    }

    // 入队操作
    private boolean beginDownload(String url, String fileName, long totalDataSize) {
        // Each call builds a new request. Whether another request for the same URL is already
        // queued is left to the queue.
        NormalDownloadRequest request = new NormalDownloadRequest(DownloadManager.this, url,
                fileName, totalDataSize, mContext);
        request.setAllowMobileDownload(downloadMobileConnection);
        postDownload(request);
        return request.isResume;
    }

    /**
     * 判断是否正在下载
     */
    public boolean isDownloading(DownloadRequest request) {
        boolean isDown = false;
        // A null request or a missing queue counts as not downloading.
        if (request == null) {
            return isDown;
        }
        DownloadRequestQueue queue = mDownloadQueues;
        if (queue == null) {
            Logger.t(1).d("download queue does not exist ");
            return isDown;
        }

        return queue.isDownloading(request);
    }

    /**
     * 判断是否正在下载
     */
    public boolean isDownloading(String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        DownloadRequestQueue queue = mDownloadQueues;
        if (queue == null) {
            return false;
        }

        // A URL counts as downloading while the queue holds a request for it.
        return null != queue.getRequestByUrl(url);
    }

    /**
     * 取消下载对应的url
     */
    public void cancelDownload(String url) {

        if (!TextUtils.isEmpty(url)) {
            synchronized (allTasks) {
                DownloadInfo info = allTasks.get(url);
                // 3: 下载完成, 4: 已取消
                if (info != null && info.status != DownloadInfo.STATUS_FINISHED) {
                    info.status = DownloadInfo.STATUS_PAUSE;
                }
            }

            DownloadRequest r = getDownloadRequest(url);
            if (r != null) {
                r.cancel();
            }
        }

    }

    /**
     * 删除下载的资源
     *
     * @param url
     * @param isDeleteFile 正在下载时交给下载请求, 决定是否删除已下载的文件
     */
    public void deleteDownload(String url, boolean isDeleteFile) {

        if (!TextUtils.isEmpty(url)) {
            DownloadInfo info = null;
            synchronized (allTasks) {
                // The entry is removed from the map before the request is touched, so later
                // callbacks for this URL find nothing: onProcess returns early and completion or
                // error leave no status behind.
                info = allTasks.remove(url);
            }

            // Only tasks tracked in memory are deleted here; a URL that has only a database record
            // is left alone.
            if (info != null) {
                DownloadRequest r = getDownloadRequest(url);
                if (r != null) {
                    // With a live request, what happens to the file is left to the request, guided
                    // by isDeleteFile. Without one, the file and its record are removed whatever
                    // isDeleteFile says.
                    r.delete(isDeleteFile);
                } else {
                    // 找到对应资源的文件路径 ,当前文件没有下载任务
                    File deleteFile = new File(info.fullFilePath);
                    // 删除本地文件
                    if (deleteFile.exists()) {
                        deleteFile.delete();
                    }
                    // 删除数据库的下载记录
                    DownloadData downloadQuestData = mDownloadDB.isExist(url);
                    if (null != downloadQuestData) {
                        mDownloadDB.deleteDownloadDataById(downloadQuestData.id);
                    }
                    // 1005: 删除事件
                    onDownloadEvent(null, EVENT_DELETE);
                }
            }
        }
    }

    /**
     * 重新开始下载已经已暂停或者失败的资源
     *
     * @param downloadInfo 已经存在的下载任务
     * @return true:需要继续下载的文件存在列表中并且成功开启下载
     */
    public boolean resumeOldDownload(DownloadInfo downloadInfo) {

        boolean isResume = false;
        // Only tasks already in the map are restarted. The status is set to idle after queuing,
        // and the map is read without its lock.
        if (downloadInfo != null && allTasks.containsKey(downloadInfo.url)) {
            beginDownload(downloadInfo.url, downloadInfo.fileName, downloadInfo.totalSize);
            downloadInfo.status = DownloadInfo.STATUS_IDEL;
            isResume = true;
        }
        return isResume;
    }

    /**
     * 继续下载当前列表中的未下载完成的文件
     */
    public void resumeDownloads() {

        // Requeues every unfinished task, including ones that may already be queued. The whole
        // loop holds the map lock, so UpdateTaskStatus calls from callbacks wait until it ends.
        synchronized (allTasks) {

            DownloadInfo downloadInfo = null;
            Iterator<Map.Entry<String, DownloadInfo>> it = allTasks.entrySet().iterator();
            while (it.hasNext()) {

                Map.Entry<String, DownloadInfo> entry = it.next();
                downloadInfo = entry.getValue();
                // 未下载完成的任务重新开始下载
                if (DownloadInfo.STATUS_FINISHED != downloadInfo.status) {
                    beginDownload(downloadInfo.url, downloadInfo.fileName, downloadInfo.totalSize);
                }
            }
        }
    }

    /**
     * 获取某个下载资源的详情 在下载列表中的才有
     *
     * @param url
     * @return
     */
    public DownloadInfo getDownloadDetail(String url) {

        DownloadInfo info = null;
        // An empty map returns null without taking the lock.
        if (null != allTasks && !allTasks.isEmpty()) {
            synchronized (allTasks) {
                info = allTasks.get(url);
            }
        }
        return info;
    }

    /**
     * 通过资源的Url地址获取下载的任务详情
     *
     * @param url
     * @return 查询不到返回null
     */
    public DownloadInfo queryDownloadDetail(String url) {

        // The status stays -1 unless the file exists and the completed size equals the recorded
        // total and is non-zero. Example: total 2048 with 2048 completed gives STATUS_FINISHED;
        // 1024 completed gives status -1 with completeSize 1024.
        int state = -1;
        DownloadInfo downloadInfo = null;
        DownloadData downloadQuestData = mDownloadDB.isExist(url);
        if (null != downloadQuestData) {
            if (!isDownloading(url)) {
                long downloadStatus = downloadQuestData.download_status;
            }
            // 判断是否已经下载完成
            downloadInfo = new DownloadInfo();
            long hasCompleted = mDetailDB.queryCompleteSize(downloadQuestData.id);
            boolean exists = false;
            // An empty stored path is treated like a missing file.
            if (!TextUtils.isEmpty(downloadQuestData.file_path)) {
                exists = new File(downloadQuestData.file_path).exists();
            }
            if (!exists) {
                // 文件被删除 则删除子任务已经下载的记录
                mDetailDB.deleteDownloadSubDataById(downloadQuestData.id);
                hasCompleted = 0;
            } else if (exists && hasCompleted == downloadQuestData.total_size && 0 != hasCompleted) {
                // 已经下载完成
                state = DownloadInfo.STATUS_FINISHED;
                downloadInfo.lastCompleteSize = hasCompleted;
            }
            downloadInfo.completeSize = hasCompleted;
            downloadInfo.extraData = downloadQuestData.extra_data;
            downloadInfo.fileName = downloadQuestData.file_name;
            downloadInfo.fullFilePath = downloadQuestData.file_path;
            downloadInfo.totalSize = downloadQuestData.total_size;
            downloadInfo.url = downloadQuestData.url;
            downloadInfo.status = state;
            downloadInfo.id = downloadQuestData.id;
        }

        return downloadInfo;
    }

    /**
     * @param url
     * @return 是否下载完成
     */
    public static boolean isDownloaded(String url) {
        // Uses DownloadRequest's default path and name for the URL; returns false if either is
        // null.
        return isDownloaded(url, DownloadRequest.getDownloadPath(), DownloadRequest.getDownloadName(url));
    }

    public static boolean isDownloaded(String url, String downloadPath, String fileName) {
        if (fileName == null || downloadPath == null) {
            return false;
        }

        String filePath = (downloadPath + File.separator + fileName);
        // A fileName that already starts with downloadPath is treated as a full path. Example:
        // path "/a/Download" and name "/a/Download/x.apk" give "/a/Download/x.apk" rather than the
        // two joined. Only existence is checked, so a partly written file also counts.
        if (fileName.startsWith(downloadPath)) {
            filePath = fileName;
        }
        File f = new File(filePath);

        return f.exists();
    }

    /**
     * 替换正在下载的请求的附加数据
     *
     * @param url
     * @param extra
     * @return 是否找到对应的下载请求
     */
    public boolean replaceExtra(String url, Bundle extra) {
        boolean result = false;
        // True only when a live request exists for the URL; tasks that are not queued keep their
        // old extra data.
        if (!TextUtils.isEmpty(url) && null != extra) {
            DownloadRequest r = getDownloadRequest(url);
            if (r != null) {
                result = true;
                r.replaceExtra(extra);
            }
        }
        return result;
    }

    // 仅仅只是删除数据库的记录
    public void deleteDownloadQuestDB(String url) {
        DownloadData downloadData = mDownloadDB.isExist(url);
        if (null != downloadData) {
            // Records with an id of zero or below are left in place.
            if (0 < downloadData.id) {
                mDownloadDB.deleteDownloadDataById(downloadData.id);
            }
        }
    }

    public boolean isDownloadFinished(String url) {

        // The same file-existence check as the static isDownloaded; the in-memory status is not
        // consulted.
        boolean isFinish = isDownloaded(url);

        return isFinish;
    }

    /**
     * @param url
     * @return
     */
    private DownloadRequest getDownloadRequest(String url) {

        // Shared lookup for cancelDownload, deleteDownload and replaceExtra. Returns null for an
        // empty URL or a missing queue.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        DownloadRequestQueue queue = mDownloadQueues;
        if (queue == null) {
            Logger.t(1).d("download queue does not exist ");
            return null;
        }

        return queue.getRequestByUrl(url);
    }

    /**
     * Synchronized on the manager, like shutDown, so the isInit check and the enqueue cannot
     * interleave with a shutdown. This method is also the retry path used by onDeownloadError.
     */
    private synchronized void postDownload(DownloadRequest request) {

        if (!isInit) {
            Logger.t(1).d("Download Manager is alread shut down.. please call getInstance() recreate DownloadManager");
            return;
        }

        if (request == null) {
            return;
        }

        DownloadRequestQueue queue = mDownloadQueues;

        // Illegal URLs are reported through the delivery with ERROR_CODE_ILLEGAL_URL instead of
        // being queued.
        if (!URLUtil.isValidUrl(request.getUrl())) {
            Logger.t(1).w("request is null or url  Illegal ");
            mDelivery.postError(request, new DownloadException(DownloadException.ERROR_CODE_ILLEGAL_URL));
            return;
        }

        // A request that is already finished never reaches the queue: its task is marked finished
        // and a response is posted at once.
        if (Constants.DownloadRequestStatus.FINISHED == request.getDownloadStatus()) {

            DownloadInfo info = getDownloadDetail(request.getUrl());

            if (null != info) {
                info.status = DownloadInfo.STATUS_FINISHED;
            }
            mDelivery.postResponse(request);
            return;
        }

        queue.add(request);
    }

    public boolean getDownloadMobileConnection() {
        return downloadMobileConnection;
    }

    /**
     * 设置移动网络是否可用
     *
     * @param downloadMobileConnection
     */
    public void setDownloadMobileConnection(boolean downloadMobileConnection) {

        // The queue is told only when the value actually changes.
        boolean update = downloadMobileConnection != this.downloadMobileConnection;
        if (update) {
            this.downloadMobileConnection = downloadMobileConnection;
            mDownloadQueues.updateMobileDownloadSetting(downloadMobileConnection);
        }
    }

    /**
     * 获取本次运行期间的所有任务
     *
     * @return
     */
    public List<DownloadInfo> getAllTasks() {

        // LinkedHashMap keeps insertion order, so the list follows the order in which tasks were
        // first added. The map is read without its lock, and the list shares the DownloadInfo
        // objects.
        List<DownloadInfo> result = new ArrayList<DownloadInfo>();
        Iterator<Map.Entry<String, DownloadInfo>> iterator = allTasks.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, DownloadInfo> next = iterator.next();
            result.add(next.getValue());
        }

        return result;
    }

    /**
     * Counts tasks that are downloading, paused or idle. If there is at least one, notification id
     * 100 is posted; otherwise it is cancelled.
     */
    public void initCustomNotification(String url) {
        DownloadInfo info = getDownloadDetail(url);
        if (null != mNotifyManager && null != mNotification) {
            int count = 0;
            if (null != allTasks && allTasks.size() > 0) {
                Iterator<Map.Entry<String, DownloadInfo>> iter = allTasks.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, DownloadInfo> entry = iter.next();
                    DownloadInfo item = entry.getValue();
                    // 统计下载中、已取消、排队中的任务
                    if (item.status == DownloadInfo.STATUS_DOWNLOADING
                            || item.status == DownloadInfo.STATUS_PAUSE
                            || item.status == DownloadInfo.STATUS_IDEL) {
                        count = count + 1;
                    }
                }
                if (count > 0) {
                    String tip = mContext.getString(R.string.app_name) + mContext.getString(R.string.notification_title_have)
                            + count
                            + mContext.getString(R.string.notification_title_downloading_tasks);
                    mNotifyManager.notify(100, mNotification);
                } else {
                    mNotifyManager.cancel(100);
                }
            } else {
                mNotifyManager.cancel(100);
            }
        }
    }

    /**
     * The same count as initCustomNotification without a URL; onDownloadEvent calls it after
     * delete events.
     */
    public void updateNotification() {
        if (null != mNotifyManager && null != mNotification) {
            int count = 0;
            if (null != allTasks && allTasks.size() > 0) {
                Iterator<Map.Entry<String, DownloadInfo>> iter = allTasks.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, DownloadInfo> entry = iter.next();
                    DownloadInfo item = entry.getValue();
                    if (item.status == DownloadInfo.STATUS_DOWNLOADING
                            || item.status == DownloadInfo.STATUS_PAUSE
                            || item.status == DownloadInfo.STATUS_IDEL) {
                        count = count + 1;
                    }
                }
                if (count > 0) {
                    String tip = mContext.getString(R.string.app_name) + mContext.getString(R.string.notification_title_have)
                            + count
                            + mContext.getString(R.string.notification_title_downloading_tasks);
                    mNotifyManager.notify(100, mNotification);
                } else {
                    mNotifyManager.cancel(100);
                }
            } else {
                mNotifyManager.cancel(100);
            }
        }
    }

    @Override
    public void onDownloadEvent(final DownloadRequest request, final int event) {
        if (request != null) {
            // Prepare and start map to downloading, pause to paused, and resume to downloading.
            // Any other event changes no status.
            switch (event) {
                case EVENT_PREPARE:
                case EVENT_START:
                    UpdateTaskStatus(request.getUrl(), DownloadInfo.STATUS_DOWNLOADING);
                    break;
                case EVENT_PAUSE:
                    UpdateTaskStatus(request.getUrl(), DownloadInfo.STATUS_PAUSE);
                    break;
                case EVENT_RESUME:
                    UpdateTaskStatus(request.getUrl(), DownloadInfo.STATUS_DOWNLOADING);
                    break;
            }
        }

        // Resetting the timestamp restarts the throttle window, so onProcess will not forward
        // progress within REFRESH_GAP after any event.
        synchronized (lastNotify) {
            lastNotify = System.currentTimeMillis();
        }
        // Observers are called later on the main thread, over a copy of the list.
        notifyInUIThread(new Runnable() {
            @Override
            public void run() {
                if (!observerList.isEmpty()) {
                    for (DownloadListener listener : snapshotObservers()) {
                        listener.onDownloadEvent(request, event);
                    }
                }
            }
        });

        if (EVENT_START == event && null != request) {
            initCustomNotification(request.url);
        } else if (EVENT_DELETE == event) {
            updateNotification();
        }

    }

    @Override
    public void onDeownloadError(final DownloadRequest request, final DownloadException exception) {
        // Retryable errors requeue the same request and are not shown to observers. Any other
        // error marks the task STATUS_EXCEPTION and is forwarded.
        if (request.canRetryDownload(exception.getErrorCode())) {
            Logger.t(1).e(exception, "Request : " + request.getUrl()
                    + " can be retryed, add to download queue again");
            postDownload(request);
        } else {
            // 2: 下载失败
            DownloadInfo failedInfo = allTasks.get(request.getUrl());
            if (failedInfo != null) {
                failedInfo.status = DownloadInfo.STATUS_EXCEPTION;
            }
            synchronized (lastNotify) {
                lastNotify = System.currentTimeMillis();
            }
            notifyInUIThread(new Runnable() {
                @Override
                public void run() {
                    if (!observerList.isEmpty()) {
                        for (DownloadListener listener : snapshotObservers()) {
                            listener.onDeownloadError(request, exception);
                        }
                    }
                }
            });
        }
    }

    /**
     * 下载进度回调 , 通过这个回调去更新一些信息，通知UI
     *
     * @param request
     * @param completeSize
     * @param totalSize
     */
    @Override
    public void onProcess(final DownloadRequest request, final long completeSize, final long totalSize) {
        Logger.t(1).d("Download process for - " + request.getFileName() + ", progress - " + completeSize + " / " + totalSize);
        // Progress for an untracked URL, for example one just deleted, is dropped before any rate
        // or notify work.
        final DownloadInfo info = allTasks.get(request.getUrl());
        if (null == info) {
            return;
        }
        info.totalSize = totalSize;
        info.completeSize = completeSize;

        // The first callback only records a baseline. After that, a new rate is computed only once
        // more than 1000 ms have passed since the last sample.
        if (0 == info.lastRateTime) {
            info.lastCompleteSize = info.completeSize;
            info.lastRateTime = System.currentTimeMillis();
        } else {
            long time = System.currentTimeMillis() - info.lastRateTime;

            if (time > 1000) {
                long size = info.completeSize - info.lastCompleteSize;
                info.lastCompleteSize = info.completeSize;
                info.lastRateTime = System.currentTimeMillis();
                info.rate = formatRate(size, time);
            }
        }

        // Progress is forwarded only if REFRESH_GAP has passed since the last notification of any
        // kind. Skipped updates are lost to observers, but info already holds the latest sizes.
        synchronized (lastNotify) {
            if ((System.currentTimeMillis() - lastNotify) >= REFRESH_GAP) {
                lastNotify = System.currentTimeMillis();
                notifyInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!observerList.isEmpty()) {
                            for (DownloadListener listener : snapshotObservers()) {
                                listener.onProcess(request, completeSize, totalSize);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDownloadComplete(final DownloadResponse resp) {

        DownloadInfo info = allTasks.get(resp.getUrl());
        if (info != null) {
            // completeSize is set to totalSize so that UpdateTaskStatus later sees equal sizes and
            // keeps the task finished.
            info.status = DownloadInfo.STATUS_FINISHED;
            info.completeSize = info.totalSize;
        }

        synchronized (lastNotify) {
            lastNotify = System.currentTimeMillis();
        }
        notifyInUIThread(new Runnable() {
            @Override
            public void run() {
                if (!observerList.isEmpty()) {
                    for (DownloadListener listener : snapshotObservers()) {
                        listener.onDownloadComplete(resp);
                    }
                }
            }
        });

    }

    // 定制: 500ms刷新一次UI 所以太快的可能会丢失
    private static final long REFRESH_GAP = 500;

    public void forcedRefreshDetailInfo(String url) {
    }

    /**
     * Time in milliseconds of the last forwarded notification; every read and write is inside a
     * synchronized block.
     */
    Long lastNotify = 0L;

    /**
     * Bytes per millisecond are shown as K/s; values above 1000 are divided by 1000 and shown as
     * M/s, cut to one decimal. Example: 150000 bytes in 1200 ms gives 125.0K/s; 3000000 bytes in
     * 1500 ms gives 2000, shown as 2.0M/s. Non-positive time gives 0K/s.
     */
    private String formatRate(long size, long time) {
        String rate = "0K/s";
        if (time > 0) {
            double r = size / (double) time;
            String unit = "K/s";
            // K/ms => M/s
            if (r > 1000) {
                r = r / 1000;
                unit = "M/s";
            }
            rate = String.valueOf(r).substring(0,
                    String.valueOf(r).indexOf(".") + 2) + unit;
        }
        return rate;
    }

    /**
     * 更新任务状态
     *
     * @param url
     * @param taskStatus
     */
    private void UpdateTaskStatus(String url, int taskStatus) {
        synchronized (allTasks) {
            DownloadInfo info = allTasks.get(url);
            if (info != null) {
                // Equal non-zero sizes force STATUS_FINISHED. Otherwise the new status applies
                // unless the task is already finished, so a finished task never moves back. At 0
                // of 0 bytes the new status still applies.
                if (info.completeSize != info.totalSize || info.completeSize == 0) {
                    if (info.status != DownloadInfo.STATUS_FINISHED) {
                        info.status = taskStatus;
                    }
                } else {
                    info.status = DownloadInfo.STATUS_FINISHED;
                }
            }
        }
    }

    /**
     * The copy is taken under the list lock, so observers run without holding it.
     */
    private List<DownloadListener> snapshotObservers() {
        synchronized (observerList) {
            return new ArrayList<DownloadListener>(observerList);
        }
    }

    private void notifyInUIThread(Runnable runnable) {
        // Each call builds a new Handler on the application's main looper; the runnable runs after
        // this method returns, never inline.
        Handler mHandler = new Handler(Oranger.S_CONTEXT.getMainLooper());
        mHandler.post(runnable);
    }

    public static boolean hasExternalStorage() {
        // True only when the storage state equals MEDIA_MOUNTED.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * 获取下载路径
     */
    public static String getDownloadPath() {

        // Gives "<external cache>/Download" and creates that last folder with mkdir if needed;
        // returns null when Utils.isSdCardAvailable is false.
        String path = null;
        if (Utils.isSdCardAvailable()) {
            String basePath = getCacheDir();
            StringBuffer sb = new StringBuffer(basePath);
            sb.append(File.separator);
            sb.append(DOWNLOAD_DIR);
            String p = sb.toString();
            File f1 = new File(p);
            if (!f1.exists()) {
                f1.mkdir();
            }
            path = f1.getPath();
        }
        return path;
    }

    /**
     * 获取Sdcard缓存目录路径
     */
    private static String getCacheDir() {
        String path = null;
        if (Utils.isSdCardAvailable()) {
            String basePath = getExternalCacheDir(Oranger.S_CONTEXT)
                    .getPath();
            StringBuffer sb = new StringBuffer(basePath);
            sb.append(File.separator);
            // File.getPath drops the trailing separator just appended, so the result is the cache
            // path itself.
            File path1 = new File(sb.toString());
            path = path1.getPath();
        }
        return path;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static File getExternalCacheDir(Context context) {
        /**
         * Build.VERSION_CODES.FROYO//2.2
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                && context.getExternalCacheDir() != null) {
            // Prefers the platform's app-specific external cache. If that is null, it builds
            // /Android/data/<package>/cache/ under the external storage root, using "mnt/sdcard/"
            // when the root path is empty, and creates it with mkdirs.
            return context.getExternalCacheDir();
        } else {
            String cacheDirPath = "/Android/data/"
                    + context.getPackageName() + "/cache/";
            String storagePath = Environment.getExternalStorageDirectory().getPath();
            if (TextUtils.isEmpty(storagePath)) {
                storagePath = "mnt/sdcard/";
            }
            File cacheDir = new File(storagePath + cacheDirPath);

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            return cacheDir;
        }
    }

}
