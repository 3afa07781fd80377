/*
 * A plain record of one download's state: sizes, status, file location, URL, version and extra
 * data, plus fields used only for rate statistics. The STATUS_* constants, 0 to 12, are the values
 * of status.
 */
package com.solvanex.patient.utils.download;

public class DownloadInfo {
	public long id;
	public long completeSize = 0; // 完成大小
	public long totalSize = 0; // 总大小
	/**
	 * New records start paused (4), not idle (0).
	 */
	public int status = DownloadInfo.STATUS_PAUSE; // 状态
	public String fileName; // 名字
	public String fullFilePath; // 带名字的全路径
	public String url; // url
	public int versionCode;
	public String extraData; // 额外的数据，用以写入数据库
	/**
	 * Copied from completeSize when the object is built, so it starts at 0.
	 */
	public long lastCompleteSize = completeSize; // 上次完成大小,仅用于统计
	public long lastRateTime; // 上次完成统计时间,仅用于统计
	public String rate; // 速率,仅用于统计
	public static final int STATUS_IDEL = 0;
	public static final int STATUS_DOWNLOADING = 1;// / 下载中
	public static final int STATUS_EXCEPTION = 2; // 下载错误
	public static final int STATUS_FINISHED = 3; // / 已下载完成
	public static final int STATUS_PAUSE = 4; // / 手动暂停
	public static final int STATUS_INSTALL = 5;// 可安装
	public static final int STATUS_UPGRADE = 6;// 可升级
	public static final int STATUS_PROGRESS = 7;// / 下载中
	public static final int STATUS_START = 8;// / 开始
	public static final int STATUS_CONTINUE = 9;// 继续
	public static final int STATUS_INSTALLING = 10;// / 开始安装
	public static final int STATUS_UNINSTALLING = 11;// / 开始卸载
	public static final int STATUS_SILENT_INSTALL = 12;// / 静默安装
}
