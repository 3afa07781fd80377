/*
 * Row object for the download table, filled by DownloadDataDB.setField and turned back into values
 * by getContentValue.
 */
package com.solvanex.patient.utils.download.db;

public class DownloadData {
    public long id;
    public String file_name;
    public String file_path;
    public String url;
    public long total_size;
    public long network_type;
    public long request_time;
    public long download_status;
    public int  auto_download = 1;
    public int dispatcher_count = 1;
    //广告类型的额外数据
    public String extra_data;
    public String app_name;
}
