/*
 * Turns a TextView into a state-driven button that downloads, pauses, resumes and installs an APK
 * update through the shared DownloadManager. setDownloadInfo supplies the target, and
 * refreshStatus works out mCurrentStatus from the manager's record for that url. If no record
 * exists, it checks for a readable APK at the download path and whether the target versionCode
 * counts as an upgrade, then restyles the text, background and colour. Clicks act on
 * mCurrentStatus. While attached to a window, the button observes the manager and re-derives its
 * state on download events.
 */
package com.solvanex.patient.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanex.patient.Oranger;
import com.solvanex.patient.R;
import com.solvanex.patient.utils.MyApkUpdataProvider;
import com.solvanex.patient.utils.Utils;
import com.solvanex.patient.utils.download.DownloadException;
import com.solvanex.patient.utils.download.DownloadInfo;
import com.solvanex.patient.utils.download.DownloadListener;
import com.solvanex.patient.utils.download.DownloadManager;
import com.solvanex.patient.utils.download.DownloadRequest;
import com.solvanex.patient.utils.download.DownloadResponse;
import com.orhanobut.logger.Logger;

import java.io.File;

public class DownloadApkButton extends TextView implements DownloadListener {
	private Context mContext;

	/**
	 * refreshStatus(int) also receives mDownInfo.status from the manager's record, so these codes
	 * are read against that record's status values.
	 */
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_INSTALL = 3;
	public static final int STATUS_PAUSE = 4;
	public static final int STATUS_INSTALLED = 5;
	public static final int STATUS_UPDATE = 6;

	/**
	 * Codes with no case in refreshStatus(int), such as COCOS_PLAY, STATUS_INSTALLING and
	 * STATUS_UNINSTALL, fall to its default branch and become STATUS_NORMAL.
	 */
	public static final int STATUS_OPEN = 100;
	public static final int STATUS_NON = 101;
	public static final int COCOS_PLAY = 10000;
	public static final int STATUS_NORMAL = -1;
	public static final int STATUS_INSTALLING = 10;
	public static final int STATUS_UNINSTALL = 11;

	private int mCurrentStatus = STATUS_NORMAL;
	private DownloadManager dm;
	/**
	 * Cached manager record for the target url; it stays null until a lookup finds one and is
	 * reset to null by a delete event for that url.
	 */
	private DownloadInfo mDownInfo = null;

	/**
	 * Target set by the caller; until setDownloadInfo runs it is null, and refreshStatus() then
	 * shows STATUS_NORMAL.
	 */
	private DownloadInfo mPrepareDownloadInfo;
	/**
	 * When false, the downloading state keeps the pause label instead of switching to a
	 * percentage.
	 */
	private boolean enableProcess = true;

	public void enableProcess(boolean enable) {
		this.enableProcess = enable;
	}

	public DownloadApkButton(Context context) {
		super(context);
		this.mContext = context;
		init(context);
	}

	public DownloadApkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init(context);
	}

	public DownloadApkButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init(context);
	}

	private void init(Context context) {
		dm = DownloadManager.getInstance(Oranger.S_CONTEXT);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// NORMAL, FAILED, UPDATE and PAUSE all lead to prepareDownload, PENDING and
				// DOWNLOADING cancel, and INSTALL launches the installer; INSTALLED, NON and OPEN
				// have no case, so clicks do nothing.
				switch (mCurrentStatus) {
				case STATUS_NORMAL:
					prepareDownload();
					refreshStatus();
					break;
				case STATUS_PENDING:
				case STATUS_DOWNLOADING:
					pause();
					// PAUSE is set directly instead of being re-derived, because refreshStatus()
					// would read the cached mDownInfo status.
					refreshStatus(STATUS_PAUSE);
					break;
				case STATUS_PAUSE:
					resume();
					refreshStatus();
					break;
				case STATUS_INSTALL:
					install();
					break;
				case STATUS_FAILED:
					prepareDownload();
					refreshStatus();
					break;
				case STATUS_UPDATE:
					update();
					refreshStatus();
					break;
				}
			}
		});
	}

	protected void update() {
		prepareDownload();
	}

	protected void install() {
		//检查是否安装包
		PackageManager pm = Oranger.S_CONTEXT.getPackageManager();
		PackageInfo info = null;
		try {
			// Any exception leaves info null, so a missing or unparseable file ends install()
			// quietly.
			info = pm.getPackageArchiveInfo(getFileName(), PackageManager.GET_PERMISSIONS);
		} catch (Exception e) {
		}

		if (info == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri contentUri = MyApkUpdataProvider.getUriForFile(mContext,"com.solvanex.patient.update_apk_provider", new File(getFileName()));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(contentUri,"application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(new File(getFileName())), "application/vnd.android.package-archive");
		}
		getContext().startActivity(intent);
	}
		
	private void pause() {
		dm = DownloadManager.getInstance(Oranger.S_CONTEXT);

		// Pausing cancels by url, and resume adds the download again; whether progress carries
		// over depends on DownloadManager.
		dm.cancelDownload(mPrepareDownloadInfo.url);
	}

	private void resume() {
		prepareDownload();
	}

	private void prepareDownload() {
		// Without a network a toast is shown. On Wi-Fi, or once mobile data has been allowed, the
		// download starts; otherwise the user is asked first.
		if (!Utils.isNetworkConnected(Oranger.S_CONTEXT)) {
			Toast.makeText(getContext(), "当前没有网络，请检查后重试", Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (Utils.isWifi() || DownloadManager.getInstance(Oranger.S_CONTEXT).getDownloadMobileConnection()) {
				beginDownload();
			} else {
				showNotifyDialog();
			}
		}
	}

	private void beginDownload() {
		// With no target set, nothing is queued.
		if (mPrepareDownloadInfo != null) {

			dm = DownloadManager.getInstance(Oranger.S_CONTEXT);
			dm.addDownload(mPrepareDownloadInfo.url, mPrepareDownloadInfo.fileName, mPrepareDownloadInfo.totalSize);
		}
	}

	public void setDownloadInfo(DownloadInfo downloadInfo) {
		mPrepareDownloadInfo = downloadInfo;
		// Relies on dm having been set in init; the record is cached before the status is derived.
		mDownInfo = dm.getDownloadDetail(downloadInfo.url);
		refreshStatus();
	}

	public void refreshStatus(int status) {
		mCurrentStatus = status;
		switch (mCurrentStatus) {
		case STATUS_NORMAL:
		case STATUS_UPDATE:
			setButtonStatus(R.string.update, R.drawable.btn_download_open_selector, Color.WHITE);
			break;

		case STATUS_INSTALLED:
			setButtonStatus(R.string.already_upgrade, R.drawable.btn_download_pause_selector, Color.BLACK);
			break;

		case STATUS_NON:
			setButtonStatus(R.string.download_non, R.drawable.btn_download_pause_selector, Color.BLACK);
			break;

		case STATUS_INSTALL:
			setButtonStatus(R.string.install, R.drawable.btn_download_install_selector, Color.WHITE);
			break;

		case STATUS_PENDING:
			setButtonStatus(R.string.download_waiting, R.drawable.btn_download_pending_selector, Color.BLACK);
			break;

		case STATUS_DOWNLOADING:
			setButtonStatus(R.string.download_pause, R.drawable.btn_download_pause_selector, Color.BLACK);

			// Fetches the record lazily so the percentage can be shown as soon as progress events
			// arrive.
			if (mDownInfo == null) {
				dm = DownloadManager.getInstance(Oranger.S_CONTEXT);

				mDownInfo = dm.getDownloadDetail(mPrepareDownloadInfo.url);
			}
			if (mDownInfo != null && enableProcess) {
				setProcess(mDownInfo);
			}
			break;
		case STATUS_FAILED:
			setButtonStatus(R.string.download_resume, R.drawable.btn_download_pause_selector, Color.BLACK);
			break;
		case STATUS_OPEN:
			setButtonStatus(R.string.already_upgrade, R.drawable.btn_download_pause_selector, Color.BLACK);
			break;
		case STATUS_PAUSE:
			setButtonStatus(R.string.download_resume, R.drawable.btn_download_pause_selector, Color.BLACK);
			break;
		default:
			mCurrentStatus = STATUS_NORMAL;
			setButtonStatus(R.string.download, R.drawable.btn_download_normal_selector, Color.WHITE);
			break;
		}
	}

	// true, 已经下载, false 未下载
	private boolean isDownloaded() {
		String fileName = getFileName();
		if (isArchiveFile(getContext(), fileName)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断文件是否是apk
	 */
	public boolean isArchiveFile(Context context, String path) {
		boolean isCorrectApk = false;
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}

		PackageInfo packageInfo = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_META_DATA);
			if (packageInfo != null) {
				isCorrectApk = true;
			}
		} catch (Throwable e) {
		}
		return isCorrectApk;
	}

	private String getFileName() {
		String downPath = DownloadManager.getDownloadPath();
		// Example: a url ending in "app%20v2.apk" yields "app v2.apk", which becomes downPath +
		// "/" + "app v2.apk".
		String filename = Uri.decode(Uri.parse(mPrepareDownloadInfo.url).getLastPathSegment());
		Logger.t(1).d(downPath + " | " + filename);

		// A segment that already starts with the download directory is used as given, without a
		// second prefix.
		if (filename.startsWith(downPath)) {
			return Uri.decode(filename);
		} else {
			return Uri.decode(downPath + File.separator + filename);
		}
	}

	/**
	 * Order: manager record first, then the file on disk. A readable APK with an upgradable
	 * versionCode gives INSTALL, a readable APK without one gives NON, no file but an upgradable
	 * version gives UPDATE, and anything else gives NORMAL.
	 */
	public void refreshStatus() {
		dm = DownloadManager.getInstance(Oranger.S_CONTEXT);

		//需要前端先setDownloadIfo，否则这里直接返回
		if (mPrepareDownloadInfo == null) {
			refreshStatus(STATUS_NORMAL);
			return;
		}

		if (mDownInfo == null) {
			dm = DownloadManager.getInstance(Oranger.S_CONTEXT);

			mDownInfo = dm.getDownloadDetail(mPrepareDownloadInfo.url);
		}
		if (mDownInfo != null) {
			refreshStatus(mDownInfo.status);
		} else if (isDownloaded()) {
			if (isNeedUpdate()) {
				refreshStatus(STATUS_INSTALL);
			} else {
				refreshStatus(STATUS_NON);
			}
		}else if(isNeedUpdate()){
            refreshStatus(STATUS_UPDATE);
        } else {
			refreshStatus(STATUS_NORMAL);
		}
	}

	private boolean isNeedUpdate() {
		// Passes this app's package name and the target versionCode to Utils; true selects INSTALL
		// or UPDATE above.
		return Utils.isAppCanUpgrade(getContext().getPackageName(), mPrepareDownloadInfo.versionCode);
	}

	public void setProcess(DownloadInfo info) {
		int progess = 0;
		if (info != null) {
			// Example: completeSize 2,500,000 of totalSize 10,000,000 gives 250,000,000 /
			// 10,000,000 = 25, shown as "25%"; zero sizes give "0%".
			if (info.totalSize > 0 && info.completeSize > 0) {
				progess = (int) ((info.completeSize * 100) / info.totalSize);
			}
		}
		// A result above 100, such as completeSize beyond totalSize, leaves the current text
		// unchanged.
		if (progess >= 0 && progess <= 100) {
			setText(progess + "%");
		}
	}

	private void setButtonStatus(int textId, int backgroundId, int color) {
		setText(textId);
		setBackgroundResource(backgroundId);
		setTextColor(color);
	}

	@Override
	public void onAttachedToWindow() {
		// The button registers with the manager only while attached, and onDetachedFromWindow
		// unregisters it, so events reach only views on screen.
		DownloadManager dm = DownloadManager.getInstance(getContext().getApplicationContext());
		dm.AddObserver(DownloadApkButton.this);
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		DownloadManager dm = DownloadManager.getInstance(getContext().getApplicationContext());
		dm.RemoveObserver(DownloadApkButton.this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onDownloadEvent(DownloadRequest downloadRequest, int status) {
		// A delete event for the target url clears the cache, so refreshStatus() falls back to the
		// disk and version checks. Once a target is set, events for any url trigger a refresh.
		if (downloadRequest != null && mPrepareDownloadInfo != null) {
			if (downloadRequest.getUrl().equals(mPrepareDownloadInfo.url) && status == DownloadListener.EVENT_DELETE) {
				mDownInfo = null;
			}
			refreshStatus();
		}else if (mDownInfo != null) {
			refreshStatus();
		}
	}

	@Override
	public void onDeownloadError(DownloadRequest downloadRequest, DownloadException exception) {
		// Errors for other urls are ignored; the manager's record for this url supplies the failed
		// state.
		if (downloadRequest != null && mPrepareDownloadInfo != null && downloadRequest.getUrl().equals(mPrepareDownloadInfo.url)) {
			refreshStatus();
		}
	}

	@Override
	public void onProcess(DownloadRequest downloadRequest, long rawSize, long totalSize) {
		if (downloadRequest != null && mPrepareDownloadInfo != null && downloadRequest.getUrl().equals(mPrepareDownloadInfo.url)) {
			refreshStatus();
		}
	}

	@Override
	public void onDownloadComplete(DownloadResponse response) {
		if (response != null && mPrepareDownloadInfo != null && response.getUrl().equals(mPrepareDownloadInfo.url)) {
			refreshStatus();
		}
	}

	private void showNotifyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.confirm_download);
		builder.setMessage(R.string.confirm_download_summary);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choosing OK stores mobile-data permission on the manager, so later
				// prepareDownload calls skip this dialog; Cancel leaves the status unchanged.
				DownloadManager.getInstance(Oranger.S_CONTEXT) .setDownloadMobileConnection(true);
				beginDownload();
				refreshStatus();
			}

		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
}
