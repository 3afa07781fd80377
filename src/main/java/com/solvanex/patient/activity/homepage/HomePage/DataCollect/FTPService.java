/*
 * A caller builds the start intent with newIntent, which carries the file paths and the record as
 * JSON. onStartCommand runs the blocking FTP transfer on a new thread and posts its status back to
 * the main looper. Only a full transfer, status 0, goes on to report, which sends the bare file
 * names and the record to the server through BaseVolley. Both paths end in finish, which
 * broadcasts the status and stops this start request.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.volley.VolleyError;
import com.solvanex.patient.data.FtpData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Sends a saved record's files to the FTP server of the user's ftpconfig (Preferences.getFtpData),
 * then reports the record to the server. The result goes out as the broadcast
 * "android.intent.action.status" with the int "status": 0 sent and reported, 1 failed, 2 the FTP
 * server did not answer in time. The service stops itself when the transfer is done.
 */
public class FTPService extends Service {

    private static final String EXTRA_FILES = "files";
    private static final String EXTRA_DATA = "data";
    /** How long the FTP server has to answer, in milliseconds. */
    private static final int TIMEOUT = 15000;

    public static Intent newIntent(Context context, ArrayList<String> files, NewDeviceAllData data) {
        Intent intent = new Intent(context, FTPService.class);
        intent.putStringArrayListExtra(EXTRA_FILES, files);
        // The record travels as JSON text and is rebuilt with JsonUtils.fromJson in
        // onStartCommand.
        intent.putExtra(EXTRA_DATA, JsonUtils.toJson(data));
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final ArrayList<String> files = intent.getStringArrayListExtra(EXTRA_FILES);
        final NewDeviceAllData data = JsonUtils.fromJson(intent.getStringExtra(EXTRA_DATA), NewDeviceAllData.class);
        // A handler on the main looper, so report and finish run on the main thread after the
        // worker thread's network I/O.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int status = send(files);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                            // Only status 0 reaches report; 1 and 2 are broadcast as they are.
                            report(files, data, startId);
                        } else {
                            finish(status, startId);
                        }
                    }
                });
            }
        }).start();
        // If the process is killed the request is not redelivered; a caller has to start it again.
        return START_NOT_STICKY;
    }

    /** Stores each file under its own name in the FTP user's folder; returns the status to broadcast. */
    private int send(ArrayList<String> files) {
        FtpData ftpData = Preferences.getFtpData();
        FTPClient client = new FTPClient();
        // The connect timeout covers opening the connection and the default timeout covers reads
        // on the control socket; either running out raises SocketTimeoutException, which becomes
        // status 2.
        client.setConnectTimeout(TIMEOUT);
        client.setDefaultTimeout(TIMEOUT);
        try {
            client.connect(ftpData.ip, Integer.parseInt(ftpData.port));
            if (!client.login(ftpData.user, ftpData.pass)) {
                Log.i("FTPService", "login refused: " + client.getReplyString());
                return 1;
            }
            // Passive mode has the client open the data connection; binary type stores the files
            // byte for byte with no line-ending conversion.
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // The first file that cannot be opened or stored ends the transfer with status 1;
            // files already stored stay on the server.
            for (String path : files) {
                File file = new File(path);
                // try-with-resources closes each stream even when storeFile fails or throws.
                try (InputStream in = new FileInputStream(file)) {
                    if (!client.storeFile(file.getName(), in)) {
                        Log.i("FTPService", "not stored: " + client.getReplyString());
                        return 1;
                    }
                }
            }
            client.logout();
            return 0;
        } catch (SocketTimeoutException e) {
            return 2;
        } catch (IOException | NumberFormatException e) {
            Log.i("FTPService", "transfer failed: " + e);
            return 1;
        } finally {
            // Runs on every return, a refused login included, so the control connection is closed
            // whatever the status.
            if (client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void report(ArrayList<String> files, NewDeviceAllData data, final int startId) {
        ArrayList<String> names = new ArrayList<String>();
        for (String path : files) {
            // Only names go to the server, the same names storeFile used on the FTP side.
            names.add(new File(path).getName());
        }
        BaseVolley.getInstance(this).uploadFtpData(names, data, new BaseVolley.ResponseListener<Void>() {
            @Override
            public void onResponse(Result<Void> result) {
                // A missing result, or one that is not a success, counts as failure, status 1.
                finish(result != null && result.isSuccess() ? 0 : 1, startId);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                finish(1, startId);
            }
        });
    }

    private void finish(int status, int startId) {
        sendBroadcast(new Intent("android.intent.action.status").putExtra("status", status));
        // stopSelf(startId) stops the service only if no later start request has arrived, so a
        // newer transfer is not cut off.
        stopSelf(startId);
    }
}
