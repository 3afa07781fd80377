/*
 * Downloads one request's file as parallel byte ranges and can resume from progress stored in a
 * database. executeDownload first checks storage, network, mobile-data permission and free space,
 * and sizes a .TMP file. It then either splits the file into one range per pool thread, storing
 * each range as a row keyed by download id and index, or reloads those rows to resume. Each
 * DownloadThread reports bytes through onProcess, which adds them to a per-range counter and
 * writes it back as buffer_received; range completion arrives through onSubThreadDownloadFinished
 * and failures through handleDownloadExcepiton. When the counters sum to the total size the temp
 * file is renamed to the final path; once every range has ended short of that, an error is posted,
 * and in both cases the finished listener fires once.
 */
package com.solvanex.patient.utils.download;

import android.content.ContentValues;
import android.database.Cursor;

import com.solvanex.patient.utils.Utils;
import com.solvanex.patient.utils.download.db.DownloadDetailDataDB;
import com.solvanex.patient.utils.download.db.DownloadSubData;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载总任务
 */
public class DownloadTask implements PunchBoxDownloadConnection.DownloadProcessListener {

  /**
   * Pool size; mThreadPoolSize is read back from the pool, so the segment count, both record
   * arrays and the stored row count expected on resume all follow this value.
   */
  private static final int THREAD_MAX_COUNT = 3; // 分段下载的线程数
  private  int mThreadPoolSize; // 分段下载的线程数
  private ExecutorService mPayloadThreadPool;

  private DownloadRequest mRequest;
  private DownloadFinishedListener mDownloadFinishedListener;
  private long mTotalSize;
  /**
   * Moves from PENDING to RUNNING in parpareDownload and to FINISHED in onTaskDone; it never goes
   * back, so a task runs only once.
   */
  private Status mStatus = Status.PENDING;
  private RandomAccessFile mFile;

  private Delivery mDownloadDelivery;
  /**
   * Set once any segment fails with ERROR_CODE_RE_DOWNLOAD and never cleared; it makes the task
   * drop its stored ranges and turns the posted error into a re-download error.
   */
  private boolean isNeedReDownload;
  private int mDownloadId; //download 数据库中对应的 id
  private DownloadDetailDataDB downloadSubDataDB = new DownloadDetailDataDB();
  /**
   * Guards the finished listener so it fires once, whether the task ends in success or error.
   */
  private Boolean isFinished=false;
  //记录每个线程的下载进度
  private long[] mDownloadRecord ;
  /**
   * One flag per segment, set when it finishes or fails; all true means no segment is still
   * running.
   */
  private boolean[] mAllSubThreadDone;
  /**
   * Names pool threads "DownloadThread #1", "#2" and so on, counting within this task's pool.
   */
  private final ThreadFactory mThreadFactory = new ThreadFactory() {

    private final AtomicInteger mCount = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable runnable) {
      return new Thread(runnable, "DownloadThread #" + mCount.getAndIncrement());
    }
  };

  private enum Status {
    PENDING, RUNNING, FINISHED,
  }

  interface DownloadFinishedListener {

    void onDownloadFinished(DownloadRequest request);
  }

  /**
   * One task per request; the fixed pool of THREAD_MAX_COUNT threads is created up front and is
   * shut down once the download succeeds or fails.
   */
  public DownloadTask(DownloadRequest request, Delivery delivery) {
    mRequest = request;
    mPayloadThreadPool = Executors.newFixedThreadPool(DownloadTask.THREAD_MAX_COUNT, mThreadFactory);

    mDownloadDelivery = delivery;
    mDownloadId=(int)request.getDownloadId();
    // A fixed pool's maximum size equals the requested thread count, so each array gets one slot
    // per segment.
    mThreadPoolSize=((ThreadPoolExecutor) mPayloadThreadPool).getMaximumPoolSize();
    mDownloadRecord=new long[mThreadPoolSize];
    mAllSubThreadDone=new boolean[mThreadPoolSize];
  }
  public void setFinishedListener(DownloadFinishedListener listener) {
    mDownloadFinishedListener = listener;
  }
  /**
   * Preparation errors are thrown to the caller; segment outcomes arrive later on pool threads
   * through the callbacks below.
   */
  void executeDownload() throws DownloadException {
    // 下载准备工作
    parpareDownload();
    //开始下载
    beginDownload();
  }

  private void parpareDownload() throws DownloadException {
    Logger.t(1).d("prepare download ....");
    if (mStatus != Status.PENDING) {
      switch (mStatus) {
        case RUNNING:
          Logger.t(1).d(
              "Cannot execute task: the task is already running.");
          throw new DownloadException(DownloadException.ERROR_CODE_TASK_ALREADY_RUNNING);

        case FINISHED:
          Logger.t(1).d(
              "Cannot execute task: the task has already been executed (a task can be executed only once)");
          throw new DownloadException(DownloadException.ERROR_CODE_TASK_EXECUTED_ONLY_ONCE);

      }
    }
    // Set before the checks, so a task whose preparation throws cannot be executed again.
    mStatus = Status.RUNNING;

    mRequest.onDownloadEvent(DownloadListener.EVENT_PREPARE);

    if (!Utils.isExternalStorageAvailable()) {
      Logger.t(1).d("sdcard not available....");
      throw new DownloadException(DownloadException.ERROR_CODE_SDCARD_NOT_AVAILABLE);
    }

    Logger.t(1).d("check network ....");
    if (!Utils.isNetworkConnected(mRequest.getContext())) {
      Logger.t(1).d(" network not available ....");
      throw new DownloadException(DownloadException.ERROR_CODE_NETWORK_NOT_AVAILABLE
      );
    }


    Logger.t(1).d("check wifi state ....");
    // Mobile data is refused only when the request does not allow it.
    if (!Utils.isWifi() && !mRequest.isAllowMobileDownload()) {
      Logger.t(1).d("current network type do not allow download ");
      throw new DownloadException(DownloadException.ERROR_CODE_DO_NOT_ALLOW_MOBLIE_DOWNLOAD);
    }

    Logger.t(1).d("check file length ...");
    mTotalSize = mRequest.getFileLength();
    Logger.t(1).d("download file total size =  "+mTotalSize);

    Logger.t(1).d("check sdcard space...");

    // A file name that already starts with the directory is used as is; otherwise the two are
    // joined, e.g. "/sdcard/d" and "a.apk" give "/sdcard/d/a.apk".
    String filePath = (mRequest.getFileName().startsWith(mRequest.getFilePath())
            ? mRequest.getFileName()
            : mRequest.getFilePath() + File.separator + mRequest.getFileName());
    File perFile = new File(filePath);
    // Free space is checked only when the final file is missing or its length differs from the
    // expected size.
    if (!perFile.exists() || perFile.length()!=mTotalSize) {
      if (!Utils.hasEnoughSpace(mTotalSize)) {
        Logger.t(1).d("  sdcard almost full  ");
        throw new DownloadException(DownloadException.ERROR_CODE_SDCARD_ALMOST_FULL);
      }
    }

    try {
      Logger.t(1).d("Try create download file: " + mRequest.getFilePath() + "|"
              + mRequest.getFileName());
      // The temp file is the final path plus ".TMP" and is resized to the total length; when the
      // length already matches it is left untouched, which keeps data from an earlier run.
      mFile =  DownloadUtil.getDownloadTempFile(mRequest.getFilePath(), mRequest.getFileName());
      //修改下载大小与临时文件比较
      if (mFile.length() != mTotalSize) {
        mFile.setLength(mTotalSize);
      }
      mFile.close();
    } catch (Exception e) {
      Logger.t(1).d(" random access file create failed ");
      throw new DownloadException(DownloadException.ERROR_CODE_CREATE_OR_OPEN_FILE_FAILED);
    }

    Logger.t(1).d("check done...");
  }


  /**
   * Takes one of three paths: no stored rows, a stored row count that differs from the pool size,
   * or a matching set of rows that is resumed.
   */
  private void beginDownload() throws DownloadException {
    Logger.t(1).d("begin download...");

    mRequest.onDownloadEvent(DownloadListener.EVENT_START);

    // For 10 bytes and 3 segments perPayloadSize is 3, giving inclusive ranges 0-2, 3-5 and 6-9;
    // the last range absorbs the remainder.
    int perPayloadSize = (int) (mTotalSize / mThreadPoolSize);
    Cursor cursor = queryDownloadSubDataInfo();

    Logger.t(1).d(
        "mTotalSize:" + mTotalSize + ", perPayloadSize:" + perPayloadSize
            + ", mDownloadTableId:" + mDownloadId);

    //无下载记录
    if (cursor == null) {
      Logger.t(1).d("dispatcher new sub thread  download...");
      for (int index = 0; index < mThreadPoolSize; index++) {

        long fromPosition = index * perPayloadSize;
        long toPosition = (index + 1) * perPayloadSize - 1;
        if (index == mThreadPoolSize - 1) {
          // 最后一个线程下载的比较多
          toPosition = mTotalSize - 1;
          //此处的toPistion 会多一个字节 已经减去
        }
        // Each range row is stored before its thread starts, so onProcess always has a row to
        // update.
        insertToDownloadSubTable(mDownloadId, index, fromPosition, toPosition);
        mPayloadThreadPool.execute(new DownloadThread(index, fromPosition, toPosition, 0,
            this));
      }
    } else {
      // 记录大小不一致
      if (cursor.getCount() != mThreadPoolSize) {
        Logger.t(1).d("sub download count dno't match ...");
        cursor.close();
        deleteDownloadSubDataInfo();
        for (int index = 0; index < mThreadPoolSize; index++) {
          long fromPosition = index * perPayloadSize;
          long toPosition = (index + 1) * perPayloadSize - 1;
          if (index == mThreadPoolSize - 1) {
            // 最后一个线程下载的比较多
            toPosition = mTotalSize - 1;
            //此处的toPistion 会多一个字节 已经减去
          }
          insertToDownloadSubTable(mDownloadId, index, fromPosition, toPosition);
          if (!mPayloadThreadPool.isShutdown()) {
            mPayloadThreadPool.execute(
                new DownloadThread(index, fromPosition, toPosition, 0, this));
          }
        }
      } else {
        try {
          Logger.t(1).d("resume download...");

          cursor.moveToFirst();

          while (!cursor.isAfterLast()) {
            long fromPosition = cursor.getLong(
                cursor.getColumnIndexOrThrow("from_position"));
            long toPostion = cursor.getLong(
                cursor.getColumnIndexOrThrow("to_position"));
            long bufferReceived = cursor.getLong(
                cursor.getColumnIndexOrThrow("buffer_received"));
            int index= cursor.getInt(
                cursor.getColumnIndexOrThrow("download_index"));
           cursor.moveToNext();

            // 说明已经下载完成
            if (fromPosition + bufferReceived >= toPostion + 1) {
              mDownloadRecord[index]= toPostion - fromPosition + 1;
              // Called directly, so if every stored range is already complete the whole download
              // finishes here without starting any thread.
              onSubThreadDownloadFinished(index);
            } else {
              // Seeding the counter with the stored bytes lets getCompleteSize and later onProcess
              // totals continue from the saved progress.
              mDownloadRecord[index]=bufferReceived;
              mPayloadThreadPool.execute(
                      new DownloadThread(index,fromPosition , toPostion,
                              bufferReceived ,DownloadTask.this));
            }
          }
        } finally {
          // Reports the restored total once, after all rows have been processed.
          mRequest.onDownloadProcess(getCompleteSize());
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    }
  }

  /**
   * Returns null both when the query yields nothing and when it has no rows, closing an empty
   * cursor, so beginDownload treats both as a fresh start and closes any cursor it receives.
   */
  private Cursor queryDownloadSubDataInfo() {
    DownloadDetailDataDB DB = new DownloadDetailDataDB();
    Cursor cursor=null;
    cursor=DB.queryMultiple(mDownloadId);
    if (cursor == null) {
      return null;
    }

    if (cursor.getCount() == 0) {
      cursor.close();
      return null;
    }
    return cursor;
  }

  /**
   * buffer_received is not set here; onProcess writes it as data arrives.
   */
  private void insertToDownloadSubTable(long download_id, int download_index, long from_position,
      long to_position) {
    DownloadSubData downloadSubData = new DownloadSubData();
    downloadSubData.download_id = download_id;
    downloadSubData.download_index = download_index;
    downloadSubData.from_position = from_position;
    downloadSubData.to_position = to_position;
    downloadSubDataDB.insertDownloadSubData(downloadSubData);
  }

  private void deleteDownloadSubDataInfo() {
    DownloadDetailDataDB dBHelper = new DownloadDetailDataDB();
    dBHelper.deleteDownloadSubDataById(mDownloadId);
  }

  /**
   * Marks FINISHED first so later onSubThreadDownloadFinished calls return early.
   */
  private void onDownloadComplete() {
    onTaskDone();
    Logger.t(1).d(" onDownloadComplete for "+mRequest.getFileName());
    File tmpFile = DownloadUtil.getTempFile(mRequest.getFilePath(), mRequest.getFileName());

    String filePath = (mRequest.getFileName().startsWith(mRequest.getFilePath())
            ? mRequest.getFileName()
            : mRequest.getFilePath() + File.separator + mRequest.getFileName());
    // The temp file is only moved to the final name after all segments report done. If the rename
    // fails, the temp file is left in place and an error is posted.
    boolean renameSucc = tmpFile.renameTo(new File(filePath));

    if (renameSucc) {
      tmpFile.delete();
    } else {
      postError(new DownloadException(DownloadException.ERROR_CODE_CREATE_OR_OPEN_FILE_FAILED));
      return;
    }
    // Unlike in postError, the listener is called without a null check, so setFinishedListener
    // must have been called before a download succeeds.
    synchronized (isFinished){
      if (!isFinished) {
        isFinished = true;
        mDownloadFinishedListener.onDownloadFinished(mRequest);
      }
    }
    mDownloadDelivery.postResponse(mRequest);
    mPayloadThreadPool.shutdown();
  }

  /**
   * Shares the task's monitor with onSubThreadDownloadFinished, so the done flags and the all-done
   * check change together. The error is posted only when this call leaves every segment done, and
   * the exception passed on is the last failing segment's.
   */
  private synchronized void handleDownloadExcepiton(int index, DownloadException e) {
    mAllSubThreadDone[index]=true;
    if (e.getErrorCode() == DownloadException.ERROR_CODE_RE_DOWNLOAD) {
      isNeedReDownload = true;
    }
    Logger.t(1).d(
        "an error happen sub thread [" + index + "] need re download  " + isNeedReDownload);

    if (isAllSubThreadDownloadFinished()) {
      if (isNeedReDownload) {
        // Dropping the range rows makes the next run take the no-record path and split the file
        // again.
        deleteDownloadSubDataInfo();
      }
      postError(e);
    }
  }

  /**
   * Reached from a rename failure or from failed segments. It marks the task FINISHED and shuts
   * the pool so it takes no new work. When isNeedReDownload is set, whatever error came in is
   * replaced with ERROR_CODE_RE_DOWNLOAD.
   */
  private void postError(DownloadException e) {
    onTaskDone();
    mPayloadThreadPool.shutdown();
    if (isNeedReDownload) {
      e = new DownloadException(DownloadException.ERROR_CODE_RE_DOWNLOAD);
    }
    mDownloadDelivery.postError(mRequest, e);
    if(mDownloadFinishedListener!=null) {
      Logger.t(1).d("onDownloadComplete Error for "+mRequest.getFileName());
      synchronized (isFinished){
        if (!isFinished) {
          isFinished = true;
          mDownloadFinishedListener.onDownloadFinished(mRequest);
        }
      }
    }
  }

  /**
   * process is added as a byte delta, and the running total for the slot is what gets persisted,
   * e.g. reports of 100 then 50 store 150.
   */
  @Override public void onProcess(int index,int process) {
    mDownloadRecord[index]+=process;
    updateDownloadSubDataInfo("" + mRequest.getDownloadId(), index,
    		mDownloadRecord[index]);
    mDownloadDelivery.postProcess(mRequest, getCompleteSize(), mTotalSize);

  }

  /**
   * Completion is decided by byte count, not flags: if the counters reach mTotalSize the download
   * completes even before every flag is set, while all flags set with bytes short ends in a cancel
   * or failure error.
   */
  @Override public synchronized void onSubThreadDownloadFinished(int index) {
    Logger.t(1).d("sub thread download finished [ " + index + " ]");
    mAllSubThreadDone[index]=true;
    if (mStatus == Status.FINISHED) {
      return;
    }
    if (isAllDownloadComplete()) {
      onDownloadComplete();
      Logger.t(1).d("download complete ...");

    } else if (isAllSubThreadDownloadFinished()) {
      if (mRequest.isCancel()) {
        postError(new DownloadException(DownloadException.ERROR_CODE_CANCELED));
      } else {
        postError(new DownloadException(DownloadException.ERROR_CODE_SOME_THREAD_FAILED_OR_CANCELED));
      }
    }
  }

  private void onTaskDone() {
    mStatus = Status.FINISHED;
  }

  /**
   * 是否已经下载完成
   */
  private boolean isAllDownloadComplete() {
    // Exact equality: a sum above mTotalSize does not count as complete.
    return getCompleteSize() == mTotalSize;
  }

  /**
   * 是否所有的下载线程都结束
   */
  private boolean isAllSubThreadDownloadFinished() {
    boolean result = true;
    boolean[] array=mAllSubThreadDone;
    for (boolean displayed : array) {
      // AND over every flag; a single false makes the result false.
      result = result & displayed;
    }
    Logger.t(1).d("is all sub download thread finished = "+result);
    return result;
  }

  /**
   * Sum of the per-segment counters, including progress restored from the database.
   */
  private long getCompleteSize() {
    long ret = 0;
    long[] array=mDownloadRecord;
    for (long displayed : array) {
      ret += displayed;
    }

    return ret;

  }

  /**
   * 更新下载数据文件中对应下载的信息
   */
  private int updateDownloadSubDataInfo(String downloadId, int downloadIndex, long buff_size) {

    // Matches the row by download_id and download_index written into the where clause; returns the
    // number of rows updated, which onProcess ignores.
    ContentValues values = new ContentValues();
    values.put("buffer_received", buff_size);
    String whereClause =
            "download_id" + "=" + downloadId + " and "
                    + "download_index" + "=" + downloadIndex;
    int result = downloadSubDataDB.updateDownloadSubData(values, whereClause, null);
    return result;
  }

  /**
   * Runnable for one inclusive byte range; the work is delegated to a PunchBoxDownloadConnection
   * built in the constructor, which reports through the listener passed in.
   */
  private class DownloadThread implements Runnable {

    int mIndex;
    long mExpectedBufferSize;
    long mFrom,mTo;
    private long totalSize;
    private HttpConnection conn;

    public DownloadThread(int index, long from, long to, long expected,
                          PunchBoxDownloadConnection.DownloadProcessListener listener) {
      mIndex = index;
      mFrom = from;
      mTo = to;
      // Inclusive range, so 6 to 9 expects 4 bytes.
      mExpectedBufferSize = mTo - mFrom + 1;// 范围限定

      Logger.t(1)
              .d("sub thread [" + index + "] begin download  from = " + mFrom + " to " + mTo);
      conn = new PunchBoxDownloadConnection(index, from, to, expected,
              mExpectedBufferSize, totalSize, listener);
    }

    @Override
    public void run() {
      // Any exception ends the segment through handleDownloadExcepiton; exceptions other than
      // DownloadException become ERROR_CODE_UNKNOWN.
      try {
        conn.performDownload(mRequest);
      } catch (DownloadException e) {
        handleDownloadExcepiton(mIndex, e);
      } catch (Exception e) {
        //TODO 请把所有错误转DownloadException
        handleDownloadExcepiton(mIndex,
                new DownloadException(DownloadException.ERROR_CODE_UNKNOWN));
      }
    }
  }

  private class ExceptionHandler implements Thread.UncaughtExceptionHandler{
    @Override
    public void uncaughtException(Thread t, Throwable e) {

    }
  }

}
