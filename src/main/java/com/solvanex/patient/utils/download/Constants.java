/*
 * Holds the shared names and settings of the download module: database column names, network
 * timeouts, request state codes, retry and thread counts, and assorted path, config and action
 * strings. The nested classes only group the constants; none of them has behaviour. Most fields
 * outside DataBaseField are static but not final, so any code can change them at runtime and every
 * later reader sees the new value.
 */
package com.solvanex.patient.utils.download;

public class Constants {
	/**
	 * Column names for the download records; DOWNLOAD_* names the main row and DOWNLOADSUB_* the
	 * rows of one segment of it.
	 */
	public static class DataBaseField {

		public static final String DOWNLOAD_URL = "url";// 下载路径
		public static final String DOWNLOAD_APP_NAME = "app_name";// 应用名
		public static final String DOWNLOAD_PACKAGE_NAME = "pkg_name";// 包名
		

		public static final String DOWNLOAD_FILE_NAME = "file_name";// 名字
		public static final String DOWNLOAD_FILE_PATH = "file_path";// 带名字的全路径
		
		public static final String DOWNLOAD_TOTAL_SIZE = "total_size";// 文件总大小
		public static final String DOWNLOAD_DOWNLOAD_STATUS = "download_status";// 状态
		public static final String DOWNLOAD_VERSION = "version";// 版本号
		public static final String DOWNLOAD_ICON_URL = "icon_url";// icon路径
		public static final String DOWNLOAD_NETWORK_TYPE = "network_type"; // 下载的网络条件
		public static final String DOWNLOAD_AUTO_DOWNLOAD = "auto_download";// 是否自动下载
		public static final String DOWNLOAD_REQUEST_TIME = "request_time";// 请求时间
		public static final String DOWNLOAD_FAILED_COUNT = "failed_count";// 独立失败率
		public static final String DOWNLOAD_FAILED_COUNT2 = "failed_count2";// 升级失败率
		public static final String DOWNLOAD_ID = "id";// 本地ID
		public static final String DOWNLOAD_DISPATCHER_COUNT = "dispatcher_count";// 使用多线程族数
		public static final String DOWNLOAD_EXTRA_DATA = "extra_data";// 额外数据

		/**
		 * Same string as DOWNLOAD_ID, so the two can only be told apart by the table they are used
		 * with.
		 */
		public static final String DOWNLOADSUB_ID = "id";// 本地ID
		public static final String DOWNLOADSUB_DOWNLOAD_ID = "download_id";// 主下载ID
		public static final String DOWNLOADSUB_BUFFER_RECEIVED = "buffer_received";// 获取多少容量数据
		public static final String DOWNLOADSUB_FROM_POSITION = "from_position";// 开始位置
		public static final String DOWNLOADSUB_TO_POSITION = "to_position";// 结束位置
		public static final String DOWNLOADSUB_DOWNLOAD_INDEX = "download_index";// 分段序号
	}

	/**
	 * Connection and socket timeouts, both 60 * 1000 = 60000; they are not final, so a change here
	 * affects every later reader.
	 */
	public static class Network {

		/* connection-timeout */
		public static int CONNECTION_TIMEOUT = 60 * 1000;
		public static int SOCKET_TIMEOUT = 60 * 1000;
	}

	// / state codes of download request
	public static class DownloadRequestStatus {
		public static int ONESHOT = 0;
		public static int INTERRUPT = 1;
		public static int CANCELED = 2;
		public static int FINISHED = 3;
	}

	/**
	 * Retry limit and number of parallel dispatchers, both 3 and both mutable.
	 */
	public static int DOWNLOAD_REQUEST_MAX_RETRY = 3;
	public static int MULTI_DISPATCHER_COUNT = 3;

	public static class Utils {


		/* rsp keys */
		public static String REDIRECT_LOCATION_KEY = "Location";

		/* download directory name of /sdcard/ */
		public static String DOWNLOAD_FOLDER_NAME = "Android/data/.com.punchbox/Download";

		/* Android market package name */
		public static String ANDROID_MARKET_PACKAGE_NAME = "com.anzhuoshangdian.market";
		/* Android market file name */
		public static String ANDROID_NAME = "AnzhuoMarket.apk";

		public static String PRE_DOWNLOAD_DATE = "data";
		/* PREDOWNLOAD */
		public static String CONFIG_KEY_PREDOWNLOAD = "config.predownload";
		public static String CONFIG_APP_ID = "YOUR_APP_ID";
		public static String CONFIG_KEY_UPLOAD_APPLIST = "config.upload_applist";
		/**
		 * Leading part of a MIME type, presumably matched as a prefix.
		 */
		public static String APK_CONTENT_TYPE="application";//apk类型
		/**
		 * Action name strings, kept together so the sender and receiver use the same value.
		 */
		public static String ACTION_DOWNLOAD_FINISH_PENDING = "action.download.finish.pending";
		public static String ACTION_DOWNLOAD_PROGRESS_DISMISS = "action.download.progress.dismiss";
		public static String ACTION_SERVICE_RESTART_COMPLETE = "action.service.restart.complete";
		public static String ACTION_SERVICE_READY_TO_STOP = "action.service.ready.to.stop";
	}
}
