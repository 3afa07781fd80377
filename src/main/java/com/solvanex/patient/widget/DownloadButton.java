/*
 * Presents one downloadable PDF report as a text button whose label, background and text colour
 * follow the download state, and whose click starts, pauses, resumes or opens the file. A caller
 * passes a DownloadInfo to setDownloadInfo. refreshStatus() then combines three sources into one
 * STATUS_ code: whether the file is on disk, a per-URL read flag in SharedPreferences, and the
 * DownloadManager's record for the URL. refreshStatus(int) maps that code to the button's
 * appearance. While the view is attached to a window it observes the DownloadManager, and
 * callbacks for its URL re-run refreshStatus().
 */
package com.solvanex.patient.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanex.patient.Oranger;
import com.solvanex.patient.R;
import com.solvanex.patient.utils.Utils;
import com.solvanex.patient.utils.download.DownloadException;
import com.solvanex.patient.utils.download.DownloadInfo;
import com.solvanex.patient.utils.download.DownloadListener;
import com.solvanex.patient.utils.download.DownloadManager;
import com.solvanex.patient.utils.download.DownloadRequest;
import com.solvanex.patient.utils.download.DownloadResponse;
import com.orhanobut.logger.Logger;

import java.io.File;

public class DownloadButton extends TextView implements DownloadListener {
    /**
     * Codes 0 to 4 are compared against the status in the manager's DownloadInfo record; 100 and
     * 101 are chosen by refreshStatus() when the file is already on disk, depending on the stored
     * read flag.
     */
    public static final int   STATUS_NORMAL      = -1;
    public static final int   STATUS_PENDING     = 0;
    public static final int   STATUS_DOWNLOADING = 1;
    public static final int   STATUS_FAILED      = 2;
    public static final int   STATUS_FINISHED    = 3;
    public static final int   STATUS_PAUSE       = 4;
    public static final int   STATUS_UNREAD      = 100;
    public static final int   STATUS_READ        = 101;
    private Context mContext;
    private int mCurrentStatus = STATUS_NORMAL;
    public int getCurrentStatus()
    {
        return mCurrentStatus;
    }
    /**
     * The caller's description of the download (url, fileName, totalSize); every lookup, start,
     * pause and open uses its url.
     */
    private DownloadInfo mPrepareDownloadInfo;
    /**
     * Cached manager record for the same URL; when it is null, refreshStatus() and the downloading
     * branch fetch it again.
     */
    private DownloadInfo mDownInfo            = null;
    private DownloadManager dm;
    /**
     * When false, a downloading button keeps its pause label instead of showing a percentage.
     */
    private boolean enableProcess = true;
    private boolean mIsInDetailPage = false;



    public DownloadButton(Context context) {
        super(context);
        this.mContext=context;

        init(context);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext=context;

        init(context);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext=context;

        init(context);
    }


    public void enableProcess(boolean flag) {
        enableProcess = flag;
    }
    public void setInDetailPageMode(boolean isInDetailPage) {
        mIsInDetailPage = isInDetailPage;
    }

    private void init(Context context) {
        dm = DownloadManager.getInstance(Oranger.S_CONTEXT);


        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Normal and failed both start a download and then redraw. In the dialog path the
                // download is not added yet, so this redraw still shows the old state. Finished,
                // unread and read all open the file, and pending falls to default, so clicks do
                // nothing.
                switch (mCurrentStatus) {
                    case STATUS_NORMAL:
                        prepareDownload();
                        refreshStatus();
                        break;
                    case STATUS_FAILED:
                        prepareDownload();
                        refreshStatus();
                        break;
                    case STATUS_FINISHED:
                        open();
                        break;
                    case STATUS_DOWNLOADING:
                        pause();
                        // The state is set to paused directly rather than re-derived, so the label
                        // changes as soon as the cancel is issued.
                        refreshStatus(STATUS_PAUSE);
                        break;
                    case STATUS_UNREAD:
                        open();
                        break;
                    case STATUS_READ:
                        open();
                        break;
                    case STATUS_PAUSE:
                        resume();
                        refreshStatus();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void pause() {
        dm = DownloadManager.getInstance(Oranger.S_CONTEXT);

        // Pausing cancels the request for this URL; resuming adds it again through the same checks
        // as a new download.
        dm.cancelDownload(mPrepareDownloadInfo.url);
    }

    private void resume() {
        prepareDownload();
    }

    private void open() {
        String fileName = this.mPrepareDownloadInfo.fileName;
        // A bare name is placed under the download directory, so "a.pdf" becomes the download path
        // plus separator plus "a.pdf". A name that already starts with that path is used
        // unchanged.
        if (fileName == null || !this.mPrepareDownloadInfo.fileName.startsWith(DownloadManager.getDownloadPath())) {
            fileName = DownloadManager.getDownloadPath() + File.separator + this.mPrepareDownloadInfo.fileName;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/pdf");
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            // Starting the activity fails when no app handles the PDF type, and the user is shown
            // a toast instead.
            Toast.makeText(getContext(), "请首先安装PDF文件阅读器", Toast.LENGTH_SHORT).show();
        }
        // This runs after the try block, so the file is flagged as read whether or not a viewer
        // launched.
        markRead();
    }


    private void prepareDownload() {
        // With no connection, only a toast is shown and nothing is queued.
        if (!Utils.isNetworkConnected(Oranger.S_CONTEXT)) {
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Off Wi-Fi, the download goes ahead only if mobile downloads were already allowed;
        // otherwise the confirmation dialog decides.
        if (!Utils.isWifi()) {
            boolean mobileEnabled = DownloadManager.getInstance(Oranger.S_CONTEXT).getDownloadMobileConnection();
            if (!mobileEnabled) {
                showNotifyDialog();
                return;
            }
        }
        beginDownload();
    }




    private void beginDownload() {
        // With no download info set, nothing is queued and nothing is logged.
        if (this.mPrepareDownloadInfo != null) {
            dm = DownloadManager.getInstance(Oranger.S_CONTEXT);
            dm.addDownload(mPrepareDownloadInfo.url, mPrepareDownloadInfo.fileName, mPrepareDownloadInfo.totalSize);
            Logger.t(1).d("Prepare download file: " + mPrepareDownloadInfo + "|"
                    + mPrepareDownloadInfo.fileName + "|" + mPrepareDownloadInfo.totalSize);
        }
    }


    public void setDownloadInfo(DownloadInfo info) {
        this.mPrepareDownloadInfo = info;
        // The manager record is looked up at once so the first redraw can show a status that
        // already exists for this URL.
        mDownInfo = dm.getDownloadDetail(mPrepareDownloadInfo.url);
        refreshStatus();
    }
    public void refreshStatus(int status) {
        mCurrentStatus = status;
        // Each branch records the code and sets the label, background and colour; pending keeps
        // whatever appearance was showing.
        if(status==STATUS_NORMAL) {
            // Normal
            setButtonStatus(R.string.download_report, R.drawable.btn_download_normal_selector, Color.WHITE);
        } else if(status==STATUS_PENDING) { // pending
            // nothing to do
        } else if(status==STATUS_FAILED) {
            // resend
            setButtonStatus(R.string.download_resume, R.drawable.btn_download_pause_selector, Color.BLACK);
        } else if (status == STATUS_FINISHED || status == STATUS_UNREAD) {
            // Finished
            setButtonStatus(R.string.view_report, R.drawable.btn_download_normal_selector, Color.WHITE);
        } else if(status==STATUS_DOWNLOADING) {
            // setting process
            setButtonStatus(R.string.download_pause, R.drawable.btn_download_pause_selector, Color.BLACK);
            // A downloading state may arrive before the record is cached, so it is fetched here
            // for the percentage.
            if (mDownInfo == null) {
                dm = DownloadManager.getInstance(Oranger.S_CONTEXT);
                mDownInfo = dm.getDownloadDetail(mPrepareDownloadInfo.url);
            }
            if (mDownInfo != null && enableProcess) {
                setProcess(mDownInfo);
            }
        }else if(status==STATUS_PAUSE){
            // pause
            setButtonStatus(R.string.download_resume, R.drawable.btn_download_pause_selector, Color.BLACK);
        }else if(status==STATUS_READ) {
            // Read
            setButtonStatus(R.string.read, R.drawable.btn_download_pause_selector, Color.BLACK);
        } else {
            // An unknown code is stored as normal, so a later click takes the start-download path.
            mCurrentStatus = STATUS_NORMAL;
            // Normal
            setButtonStatus(R.string.download_report, R.drawable.btn_download_normal_selector, Color.WHITE);
        }
    }

    private boolean isDownloaded() {
        return DownloadManager.isDownloaded(mPrepareDownloadInfo.url);
    }

    public static String getFileName(String url) {
        // The last URL path segment is decoded, appended to the download directory, and the whole
        // path is decoded again, so "%2520" ends up as a space.
        String fileName = DownloadManager.getDownloadPath() + File.separator
                + Uri.decode(Uri.parse(url).getLastPathSegment());
        return Uri.decode(fileName);
    }

    public void refreshStatus() {
        dm = DownloadManager.getInstance(Oranger.S_CONTEXT);
        // Without download info there is nothing to look up, so the button shows the plain
        // download state.
        if(mPrepareDownloadInfo ==null) {
            refreshStatus(STATUS_NORMAL);
            return;
        }

        if (mDownInfo == null) {
            dm = DownloadManager.getInstance(Oranger.S_CONTEXT);
            mDownInfo = dm.getDownloadDetail(mPrepareDownloadInfo.url);
        }

        // Priority order: a file on disk wins (read or unread), then the manager's status for the
        // URL, then normal.
        if (isDownloaded()) {
            if (isRead()) {
                refreshStatus(STATUS_READ);
            } else {
                refreshStatus(STATUS_UNREAD);
            }
        } else if(mDownInfo !=null){
            // The manager's status is passed through as-is, so any value outside the known codes
            // is drawn as normal.
            refreshStatus(mDownInfo.status);
        } else {
            refreshStatus(STATUS_NORMAL);
        }
    }

    public static final String SP_NAME = "sp_name_download";
    public static final String SP_DOWNLOAD_URL = "download_url";
    /**
     * The read flag's key is the decimal string of the URL's hashCode, e.g. a hash of 12345 gives
     * key "12345". URLs with equal hashes share one flag.
     */
    private boolean isRead() {
        SharedPreferences sp = getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        // With no cached record or URL, the file counts as unread.
        if (mDownInfo == null || mDownInfo.url == null) {
            return false;
        }
        return sp.getBoolean(String.valueOf(mDownInfo.url.hashCode()), false);
    }

    private void markRead() {
        SharedPreferences sp = getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        if (mDownInfo == null || mDownInfo.url == null) {
            return;
        }

        // apply() writes asynchronously; later isRead() calls on the same preferences already see
        // the new value in memory.
        sp.edit().putBoolean(String.valueOf(mDownInfo.url.hashCode()), true).apply();
    }


    public void setProcess(DownloadInfo downloadInfo) {
        int process = 0;
        if(null!=downloadInfo && downloadInfo.totalSize>0 && downloadInfo.completeSize>0){
            // The percentage is truncated, e.g. 512 of 2048 gives 25 and shows "25%". A zero total
            // or zero progress leaves it at 0.
            process = (int)(downloadInfo.completeSize*100/downloadInfo.totalSize);
        }
        // A value above 100, e.g. 3000 of 2000 giving 150, leaves the current text unchanged.
        if (process >= 0 && process <= 100) {
            this.setText(process+"%");
        }
    }

    public void setButtonStatus(int resId, int bgId, int textColor) {
        this.setText(resId);
        this.setBackgroundResource(bgId);
        this.setTextColor(textColor);
    }

    @Override
    public void onAttachedToWindow() {
        // Registering on attach and removing on detach limits callbacks to while the view is on
        // screen. The application context is used so the manager does not hold an activity.
        DownloadManager.getInstance(getContext().getApplicationContext()).AddObserver(this);
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        DownloadManager.getInstance(getContext().getApplicationContext()).RemoveObserver(this);
        super.onDetachedFromWindow();
    }



    @Override
    public void onDownloadEvent(DownloadRequest request, int status) {
        if (null != request && null != mPrepareDownloadInfo) {
            // 1005: the download was deleted
            if (request.getUrl().equals(mPrepareDownloadInfo.url) && status == DownloadListener.EVENT_DELETE) {
                // After a delete, the stale record is dropped so refreshStatus() fetches again and
                // finds none, falling back to normal.
                mDownInfo=null;
            }

            // Unlike the other callbacks, this refresh runs for events on any URL, not only this
            // button's.
            refreshStatus();
        } else {
            // With no download info but a cached record, the button still redraws.
            if (mDownInfo != null) {
                refreshStatus();
            }
        }
    }

    @Override
    public void onDeownloadError(DownloadRequest request, DownloadException error) {
        if (null != request && null != mPrepareDownloadInfo) {
            // Errors, progress and completion for other URLs are ignored.
            if (request.getUrl().equals(mPrepareDownloadInfo.url)) {

                refreshStatus();
            }
        }
    }

    @Override
    public void onProcess(DownloadRequest request, long current, long total) {
        if (null != request && null != mPrepareDownloadInfo) {
            if (request.getUrl().equals(mPrepareDownloadInfo.url)) {

                refreshStatus();
            }
        }
    }

    @Override
    public void onDownloadComplete(DownloadResponse response) {
        if (null != response && null != mPrepareDownloadInfo) {
            if (response.getUrl().equals(mPrepareDownloadInfo.url)) {

                refreshStatus();
            }
        }
    }

    private void showNotifyDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle(R.string.confirm_download);
        adb.setMessage(R.string.confirm_download_summary);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Choosing OK stores permission for mobile downloads in the manager, so later
                // off-Wi-Fi downloads skip this dialog.
                DownloadManager.getInstance(Oranger.S_CONTEXT).setDownloadMobileConnection(true);

                beginDownload();
                refreshStatus();
            }
        });
        // Cancel just closes the dialog; nothing is queued and the state stays as it was.
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.create().show();
    }

}
