/*
 * Downloads one byte range of a remote file into a temp file and reports progress, or, when built
 * with only a context, finds the file's total size. The range constructor carries a segment index,
 * start and end offsets, bytes already received for resume, and the expected segment size.
 * performDownload sends a Range request from the resume point, follows 301/302 redirects, checks
 * the content type and length, then streams the body into a RandomAccessFile at the matching
 * offset. Progress goes to the listener in batches; the finally block reports the last batch and
 * signals completion only when the received bytes equal the expected size. getContentLength
 * retries the size probe while it returns zero.
 */
package com.solvanex.patient.utils.download;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.solvanex.patient.utils.OLog;
import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PunchBoxDownloadConnection implements HttpConnection {
    private final static int BUFFER_SIZE = 32 * 1024;
    /**
     * With the loop condition i <= sMAX_RETRY_COUNT, getContentLength makes at most three
     * attempts.
     */
    private static final int sMAX_RETRY_COUNT = 2;

    private int mIndex;
    private Context mContext;
    //下载的起始点
    private long mFrom;
    //下载的终点
    private long mTo;
    //服务器返回的缓冲数据大小
    private long mExpectedBufferSize;
    //已下载好的缓存
    private long mPreviousReceivedBuffer;
    private DownloadProcessListener mListener;

    /**
     * onProcess receives the number of bytes written since the previous report for segment index;
     * onSubThreadDownloadFinished fires once that segment's byte count reaches the expected size.
     */
    public interface DownloadProcessListener {
        void onProcess(int index,int delta);
        void onSubThreadDownloadFinished(int index);
    }

    /**
     * Range constructor: totalSize is not stored and mContext stays null; performDownload needs
     * the listener set here because the finally block always calls it.
     */
    public PunchBoxDownloadConnection(int index, long from, long to,
                                      long bufferReceived, long bufferSize, long totalSize, DownloadProcessListener listener) {
        mIndex = index;
        mFrom = from;
        mTo = to;
        mPreviousReceivedBuffer = bufferReceived;
        mExpectedBufferSize = bufferSize;
        mListener = listener;
    }

    /**
     * Only the context is set; the range fields stay zero and the listener null, so an instance
     * built this way serves getContentLength.
     */
    public PunchBoxDownloadConnection(Context context) {
        mContext = context;
    }

    @Override
    public void performDownload(DownloadRequest request) throws DownloadException {
        // Local count of received bytes; the field only advances when progress is reported
        long mPreviousReceivedBuffer = this.mPreviousReceivedBuffer;
        // Resume point: for example, from = 1000 with 200 bytes already received makes the request
        // start at byte 1200.
        long currentPostion = mFrom + mPreviousReceivedBuffer;
        int progressCounter = 0;
        // Progress is batched at one percent of the whole file: for a 5,000,000 byte file a report
        // is sent once at least 50,000 new bytes are written, which with 32 KiB reads means every
        // second chunk.
        long counter = request.getFileLength() / 100;

        AndroidHttpClient client = AndroidHttpClient.newInstance(DownloadManager.USER_AGENT);

        String encodeUrl = getEncodedUrl(request.getUrl());
        HttpGet get = new HttpGet(encodeUrl);
        HttpParams params = client.getParams();
        HttpConnectionParams.setSoTimeout(params, Constants.Network.SOCKET_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, Constants.Network.CONNECTION_TIMEOUT);
        // The Range header is inclusive at both ends, from the resume point up to mTo.
        setRequestHeader(get, (int) currentPostion, (int) mTo);
        HttpResponse response;
        BufferedInputStream bis = null;
        RandomAccessFile raf = null;
        int statusCode;
        int len;
        Logger.t(1).d("Read buffer:" + currentPostion + "->" + mTo);
        try {
            response = client.execute(get);
            statusCode = response.getStatusLine().getStatusCode();
            Logger.t(1).d("statusCode:" + statusCode);
            // The same HttpGet, with its Range header, is reused for each redirect hop, so every
            // hop asks for the same byte range.
            while(statusCode == 302 || statusCode == 301) {
                Header header = response.getLastHeader(Constants.Utils.REDIRECT_LOCATION_KEY);
                if(header == null) {
                    throw new DownloadException(DownloadException.ERROR_CODE_HTTP_CONNECTION_ERROR);
                }
                String mRedirectUri = header.getValue();
                Logger.t(1).d("Header:" + header.toString() + ", mRedirectUri:" + mRedirectUri);

                if(TextUtils.isEmpty(mRedirectUri)) {
                    throw new DownloadException(DownloadException.ERROR_CODE_HTTP_CONNECTION_ERROR);
                }
                get.setURI(URI.create(mRedirectUri));
                response = client.execute(get);
                statusCode = response.getStatusLine().getStatusCode();
            }
            if(statusCode == 200 || statusCode == 206) {
                Logger.t(1).d("statusCode:" + statusCode);
                HttpEntity entity = response.getEntity();
                if(entity == null) {
                    Logger.t(1).d("entity is null");
                    throw new DownloadException(DownloadException.ERROR_CODE_HTTP_CONNECTION_ERROR);
                }
                Header header = response.getLastHeader("Content-Type");
                // Only content types starting with "application" are accepted, so a text or HTML
                // body returned with 200 or 206 is rejected before anything is written.
                if(header == null || header.getValue() == null || !header.getValue().startsWith("application")) {
                    throw new DownloadException(DownloadException.ERROR_CODE_HTTP_CONNECTION_ERROR);
                }
                // Because the range is inclusive, the body must be one byte longer than mTo minus
                // the resume point: from = 0, to = 999, received 200 gives Content-Length 800, and
                // 800 - 1 == 999 - 0 - 200. A missing Content-Length header ends in the generic
                // catch as ERROR_CODE_UNKNOWN.
                long  contentLength = Long.parseLong(response.getLastHeader("Content-Length").getValue());
                if((contentLength - 1) != (mTo - mFrom - mPreviousReceivedBuffer)) {
                    Logger.t(1).d("len,mFrom,mTo,bufferReceived:" + contentLength + "," + mFrom + "," + mTo + "," + mPreviousReceivedBuffer);
                    throw new DownloadException(DownloadException.ERROR_CODE_CONTENT_LENGTH_INVALID);
                }
                byte buffer[] = new byte[BUFFER_SIZE];
                if (buffer.length == 0)
                    throw new DownloadException(DownloadException.ERROR_CODE_LOW_MEMORY);
                bis = new BufferedInputStream(entity.getContent());
                Logger.t(1).d("Start downloading");
                raf = DownloadUtil.getDownloadTempFile(request.getFilePath(), request.getFileName());
                // Seeking to the same offset the Range header asked for places this segment's
                // bytes at their absolute position in the file.
                raf.seek(currentPostion);
                while (true) {
                    if ((len = bis.read(buffer)) == -1) {
                        break;
                    }
                    long received = len + mPreviousReceivedBuffer;
                    // The overrun check runs before the write, so a chunk that would push the
                    // segment past its expected size is never written.
                    if(received > mExpectedBufferSize) {
                        Logger.t(5).e("Server error: The buffer we received has exceed what we expected.Expect:" + mExpectedBufferSize + ", Receive:" + received);
                        throw new DownloadException(DownloadException.ERROR_CODE_RE_DOWNLOAD);
                    }
                    raf.write(buffer, 0, len);
                    mPreviousReceivedBuffer = received;
                    // progressCounter is the number of bytes since the last report; after
                    // reporting, the field catches up with the local count so the next delta
                    // starts from zero.
                    progressCounter = (int) (mPreviousReceivedBuffer - this.mPreviousReceivedBuffer);
                    if(progressCounter >= counter) {
                        mListener.onProcess(mIndex, progressCounter);
                        this.mPreviousReceivedBuffer = mPreviousReceivedBuffer;
                        progressCounter = 0;
                    }
                    // Cancellation is checked after each write, so one more chunk can land in the
                    // file after the flag is set.
                    if(request.isCancel()) {
                        OLog.w("I am canceled!!!");
                        throw new DownloadException(DownloadException.ERROR_CODE_CANCELED);
                    }
                    try {
                        // The interrupt is swallowed, so interrupting the thread does not stop the
                        // download; only request.isCancel() does.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                Logger.t(5).e("HTTP error, http status code:" + statusCode);
                throw new DownloadException(DownloadException.ERROR_CODE_HTTP_CONNECTION_ERROR);
            }
        } catch (FileNotFoundException e) {
            Logger.t(5).e("FileNotFoundException happen:" + e.getMessage());
            throw new DownloadException(DownloadException.ERROR_CODE_CREATE_OR_OPEN_FILE_FAILED);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.t(5).e("IOException happen:" + e.getMessage());
            throw new DownloadException(DownloadException.ERROR_CODE_READ_SOCKET_FAILED);
        } catch(DownloadException e) {
            // Rethrown unchanged so that the specific error code is not remapped to
            // ERROR_CODE_UNKNOWN by the catch-all below.
            throw e;
        } catch (Exception e) {
            Logger.t(5).e("Exception happen:" + e.getMessage());
            throw new DownloadException(DownloadException.ERROR_CODE_UNKNOWN);
        } finally {
            client.close();
            // Reports the bytes not yet reported, or zero if none, even on failure, so the
            // listener's totals match what was written.
            mListener.onProcess(mIndex, progressCounter);
            try {
                if (raf != null) {
                    raf.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                Logger.t(5).e("IOException happen:" + e.getMessage());
                // A failure to close is ignored when the request is marked for deletion.
                if (!request.isNeedDelete()) {
                    throw new DownloadException(DownloadException.ERROR_CODE_CLOSE_FILE_FAILED);
                }
            }
            Logger.t(1).d("finally:bufferReceived:" + mPreviousReceivedBuffer + ", mExpectedBufferSize:" + mExpectedBufferSize);
            // Completion is judged by the local byte count; a stream that ends early becomes an
            // error here. A throw from this finally block replaces any exception the try block
            // raised, except that after a cancel nothing is thrown, so the CANCELED error
            // propagates.
            if (mPreviousReceivedBuffer == mExpectedBufferSize) {
                mListener.onSubThreadDownloadFinished(mIndex);
            } else {
                Logger.t(1).d("finally download error ");
                if(!request.isCancel()) {
                    throw new DownloadException(DownloadException.ERROR_CODE_CLOSE_FILE_FAILED);
                }
            }
        }
    }

    private void setRequestHeader(HttpGet get,int start, int end) {
        get.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        get.setHeader("Content-Type", "text/html; charset=utf-8");
        get.setHeader("Range", "bytes=" + start + "-" + end);
        get.setHeader("Accept-Encoding","gzip, deflate, sdch");
        get.setHeader("Accept-Language","en-US,en;q=0.8,zh;q=0.6,zh-CN;q=0.4");
        get.setHeader("DNT", "1");
    }

    @Override
    public long getContentLength(String url) throws DownloadException {
        int i = 0;
        long totalSize = 0;
        // Stops on the first nonzero result; a thrown DownloadException just counts as one
        // attempt.
        while (totalSize == 0 && i <= sMAX_RETRY_COUNT) {
            try {
                totalSize = getLength(url, mContext);
                i++;
            } catch (DownloadException e) {
                i++;
            }
        }
        // Every cause of failure, after all attempts, is reported as ERROR_CODE_GETSIZE_TIMEOUT.
        if(totalSize == 0) {
            throw new DownloadException(DownloadException.ERROR_CODE_GETSIZE_TIMEOUT);
        }
        return totalSize;
    }

    /* Get total size of apk */
    private long getLength(String url, Context context) throws DownloadException {
        URL mURL;
        try {
            mURL = new URL(getEncodedUrl(url));
        } catch (MalformedURLException e) {
            throw new DownloadException(DownloadException.ERROR_CODE_GETSIZE_TIMEOUT);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) mURL.openConnection();
            conn.setConnectTimeout(Constants.Network.CONNECTION_TIMEOUT);
            conn.setReadTimeout(Constants.Network.SOCKET_TIMEOUT);
            conn.setRequestProperty("User-Agent",DownloadManager.USER_AGENT);
            conn.connect();
            int statusCode = conn.getResponseCode();
            String contentType = conn.getContentType();
            long totalSize = 0;
            Logger.t(1).d("statusCode:" + statusCode+", contentType:" + contentType);
            // A size is returned only for status 200 with a content type starting with
            // APK_CONTENT_TYPE. Everything else, including malformed URLs and non-timeout I/O
            // errors, is mapped to GETSIZE_TIMEOUT so that the caller retries.
            if(statusCode == 200 && contentType != null && contentType.startsWith(Constants.Utils.APK_CONTENT_TYPE)) {
                totalSize = conn.getContentLength();
                Logger.t(1).d("Got total size:" + totalSize);
                return  totalSize;
            } else {
                throw new DownloadException(DownloadException.ERROR_CODE_GETSIZE_TIMEOUT);
            }
        } catch (SocketTimeoutException ex) {
            Logger.t(1).d("ex:" + ex.getMessage() + ", SocketTimeoutException");
            throw new DownloadException(DownloadException.ERROR_CODE_GETSIZE_TIMEOUT);
        } catch (IOException e) {
            Logger.t(1).d("ex:" + e.getMessage() + ", IOException");
            throw new DownloadException(DownloadException.ERROR_CODE_GETSIZE_TIMEOUT);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String getEncodedUrl(String url) {
        if(url != null && url.length() > 0) {
            int queryStart = url.indexOf('?');
            String strQuery = queryStart >= 0 ? url.substring(queryStart) : "";
            String strPath = queryStart >= 0 ? url.substring(0, queryStart) : url;
            int point = strPath.lastIndexOf(File.separator);
            String strFileName = strPath.substring(point + 1);
            String strHead = strPath.replace(strFileName, "");
            try {
                strFileName = URLEncoder.encode(strFileName, "UTF-8");
                strFileName = strFileName.replace("+", "%20");
                strFileName = strFileName.trim();
                return strHead + strFileName + strQuery;
            } catch (UnsupportedEncodingException e) {
                return url;
            }
        }
        return url;
    }
}
