/*
 * One piece of a download as stored in download_detail, linked to its parent row through
 * download_id.
 */
package com.solvanex.patient.utils.download.db;

public class DownloadSubData {
    public long id;
    //from download's table
    public long download_id;
    public int download_index;
    public long from_position;
    public long to_position;
    public long buffer_received;

    public DownloadSubData() {

    }

}
