/*
 * Shows a non-cancelable progress dialog while three data sets are pulled in turn over a
 * serial-port connection, and saves each one to a file. show() connects on an IO thread and queues
 * the first start command. Every later step runs through mHandler messages: 4006 writes a command,
 * 4004 takes a file size and creates the file, update() appends chunks until that size is reached,
 * 4005 sends the end command, and 4003 moves to the next stage named in arg1. Failures, timeouts
 * and three unanswered retries go to endFail, and finishing the third stage sets the result that
 * importResult() returns. createDialog must run first, because it fills the static views and
 * paths.
 */
package com.cynenix.micms.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.cynenix.micms.R;
import com.cynenix.micms.connection.COMConnection;
import com.cynenix.micms.connection.devices.Commands;
import com.cynenix.micms.interfaces.ICOMWatcher;
import com.cynenix.micms.utils.FileUtil;
import com.cynenix.micms.utils.MathUtil;
import com.cynenix.micms.utils.StringUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.util.AppendOnlyLinkedArrayList;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * 自定义进度条
 */
public class CustomProgressDialog extends Dialog implements ICOMWatcher {

    // 连接对象
    private COMConnection mSerialPortConnection = null;

    /**
     * Set by each createDialog call. show() and the setters act on or return this shared instance,
     * so only the dialog created last is driven.
     */
    private static CustomProgressDialog mInstance;

    /**
     * Last command written. The 4002 resend writes it again, and 9002 or 9003 first replace it
     * with the re-read command.
     */
    byte[] command = null;

    // 重试发送次数
    int responseTimes = 0;

    private Context mContext;

    // 全局静态变量,控件初始化
    private static TextView mTitle;
    private static ProgressBar mProgressBar;
    private static TextView mProgressMax;
    private static TextView mPercent;

    // 文件总大小
    private int mFileSize = 0;
    /**
     * Bytes saved for the current file. It is reset on each 4004 and grows in update() by each
     * chunk length, then is compared with mFileSize to choose between reading more and ending.
     */
    private int mProgress = 0;

    // 写入文件的名称
    private static String mDesSavedFilePath;
    private static String mFileName;
    /**
     * Base name plus the suffix FileUtil.getFileNameSuf gives for the stage code, so each stage
     * writes its own file under mDesSavedFilePath.
     */
    private String mDesSavedFileName;

    /**
     * Set true only after connect() succeeds. The 4006 branch checks it to choose between writing
     * and showing the connect-failure toast.
     */
    private boolean isTransmitting = false; // 是否开始传送
    private boolean isSuccess = false;

    public CustomProgressDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    /**
     * Builds the dialog, caches its views in static fields and stores the target directory and
     * base name that show() and the file writes use.
     */
    public static CustomProgressDialog createDialog(Context context, String desSavedFilePath, String fileName) {
        mInstance = new CustomProgressDialog(context, R.style.CustomProgressDialog);
        mInstance.setContentView(R.layout.custom_progress_dialog);
        mInstance.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTitle = mInstance.findViewById(R.id.progress_dialog_title);
        mProgressBar = mInstance.findViewById(R.id.progress_dialog_progress);
        mProgressMax = mInstance.findViewById(R.id.progress_max);
        mPercent = mInstance.findViewById(R.id.current_percent);
        mDesSavedFilePath = desSavedFilePath;
        mFileName = fileName;
        return mInstance;
    }

    @Override
    public void show() {
        isSuccess = false; // 初始为失败状态

        // 无法取消（包括返回键、触摸屏幕）
        mInstance.setCancelable(false);
        // 点击外部无法取消
        mInstance.setCanceledOnTouchOutside(false);

        super.show();
        // If the directory is empty, the filter emits nothing, so no connection is made and no
        // message is queued.
        Observable.just(mDesSavedFilePath)
                .subscribeOn(Schedulers.io())
                .filter(new AppendOnlyLinkedArrayList.NonThrowingPredicate<String>() {
                    @Override
                    public boolean test(String s) {
                        // 目录不能为empty
                        return !StringUtil.isEmpty(s);
                    }
                })
                .doOnNext(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // 获取单例端口连接类并初始化
                        mSerialPortConnection = COMConnection.getInstance().init(mContext, mHandler);
                    }
                })
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // connect() runs on the IO thread. On success the listener starts, the INF
                        // start command is queued with stage code 4007, and this dialog registers
                        // as the watcher that receives data chunks.
                        if (mSerialPortConnection.connect()) {
                            isTransmitting = true;

                            // 开启端口监听
                            mSerialPortConnection.startCOMListener();
                            // 发送开始传送 INF 命令
                            customSendMessage(4006, 4007, Commands.mSP_StartINFDatasTrans);
                            // 添加观察者
                            mSerialPortConnection.addWatcher(CustomProgressDialog.this);
                        } else {
                            // The same 4006 message is queued so the handler thread reports the
                            // failure. Because isTransmitting is false, it shows a toast and
                            // dismisses without writing.
                            isTransmitting = false;
                            // 连接失败：提示并关闭进度条
                            customSendMessage(4006, 4007, null);
                        }
                    }
                });
    }

    // 进度条名称
    public CustomProgressDialog setCustomTitle(String tile) {
        mTitle.setText(tile);
        return mInstance;
    }

    // 进度条最大值
    public CustomProgressDialog setCustomMax(int max) {
        mProgressBar.setMax(max);
        mProgressMax.setText("0/" + max);
        return mInstance;
    }

    // 进度条当前进度
    public void setCustomProgress(int progress) {
        mProgressBar.setProgress(progress);
        int max = mProgressBar.getMax();
        mProgressMax.setText(progress + "/" + max);
        if (max > 0) {
            // Percentage rounded half-up to one decimal: 512 of 2048 gives 25.0%, and 1 of 3 gives
            // 33.333… which becomes 33.3%. The max > 0 check avoids dividing by zero.
            float f = new BigDecimal(((float) progress / max) * 100).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            mPercent.setText(f + "%");
        } else {
            mPercent.setText("0%");
        }

    }

    // 获取导入结果
    public boolean importResult() {
        return isSuccess;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog, and it
     * is also passed to COMConnection.init so the connection can post to it. All stage changes and
     * retries are handled here, one message at a time.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4001: // 打开端口失败
                    // Once the transfer has succeeded, late error messages are ignored, so they
                    // cannot reverse the result.
                    if (!isSuccess) {
                        Toast.makeText(mContext,
                                mContext.getString(R.string.sp_error_open_port), Toast.LENGTH_SHORT)
                                .show();
                        endFail();
                    }
                    break;
                case 4010: // 写入失败
                    if (!isSuccess) {
                        Toast.makeText(mContext,
                                mContext.getString(R.string.sp_error_write), Toast.LENGTH_SHORT)
                                .show();
                        endFail();
                    }
                    break;
                case 9001: // 读超时
                    if (!isSuccess) {
                        endFail();
                    }
                    break;
                case 4005: // 数据接收完毕
                    // 发送结束命令
                    command = Commands.mSP_EndDatasTrans;
                    // The end command is written only if closeConnection has not already released
                    // the port.
                    writeIfConnected(command);
                    break;

                case 4003: // 当前阶段传送结束，进入下一阶段
                    responseTimes = 0;
                    // arg1 holds the finished stage: 4007 (INF) starts ECG with 4008, 4008 starts
                    // step data with 4009, and 4009 ends successfully. Any other value does
                    // nothing.
                    if (msg.arg1 == 4007) {
                        // 开始传送 ECG 数据
                        customSendMessage(4006, 4008, Commands.mSP_StartECGDatasTrans);
                    } else if (msg.arg1 == 4008) {
                        // 开始传送计步数据
                        customSendMessage(4006, 4009, Commands.mSP_StartStepCounterDatasTrans);
                    } else if (msg.arg1 == 4009) {
                        // 传送完成
                        endSuccessful();
                    }
                    break;
                case 4004: // 收到文件大小
                    responseTimes = 0;
                    byte[] bFileSize = (byte[]) msg.obj;
                    // A size of zero or less skips this stage by posting 4003 with the same arg1,
                    // as if the stage had finished.
                    mFileSize = MathUtil.bytes2Int(bFileSize);

                    if (mFileSize > 0) {
                        mProgress = 0;

                        // just() reads msg.arg1 now, before the Message is recycled after
                        // handleMessage returns. The map then updates the views on the main
                        // thread, and file creation plus the first read command run on a
                        // computation thread.
                        Observable.just(msg.arg1)
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .map(new Function<Integer, String>() {
                                    @Override
                                    public String apply(Integer arg) throws Exception {
                                        setCustomMax(mFileSize);
                                        setCustomProgress(mProgress);

                                        mDesSavedFileName = mFileName + FileUtil.getFileNameSuf(arg);
                                        return mDesSavedFileName;
                                    }
                                })
                                .observeOn(Schedulers.computation()) // 文件操作
                                .subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String fileName) throws Exception {
                                        try {
                                            // 创建文件
                                            FileUtil.createFile(mDesSavedFilePath, mDesSavedFileName);
                                            // 发送读取数据命令
                                            command = Commands.mSP_ReadData;
                                            writeIfConnected(command);
                                        } catch (IOException e) {
                                            // A failure to create the file is sent as 9001, the
                                            // same code as a read timeout, so it ends through
                                            // endFail.
                                            e.printStackTrace();
                                            // 创建文件失败，结束传送
                                            customSendMessage(9001, 0, null);
                                        }
                                    }
                                });
                    } else {
                        // 文件没有数据，进入下一阶段
                        customSendMessage(4003, msg.arg1, null);
                    }
                    break;

                // 9002 and 9003 both switch to the re-read command and queue a 4002 resend. Their
                // arg1 values, 0 and -1, are not read by 4002.
                case 9002: // 命令重发
                    command = Commands.mSP_ReReadData;
                    customSendMessage(4002, 0, null);
                    break;

                case 9003: // 命令重发
                    command = Commands.mSP_ReReadData;
                    customSendMessage(4002, -1, null);
                    break;

                case 4002: // 重发当前命令，最多3次
                    // At most three resends: with responseTimes at 0, 1 or 2 the command is
                    // written again, and at 3 the transfer fails. 4003, 4004 and update() reset
                    // the count. If the connection is null, nothing is written and the count does
                    // not grow.
                    if (3 > responseTimes) {
                        if (mSerialPortConnection != null) {
                            mSerialPortConnection.write(command);
                            responseTimes++;
                        }
                    } else {
                        endFail();
                    }
                    break;
                case 4006: // 发送命令
                    if (isTransmitting) {
                        command = (byte[]) msg.obj;
                        // The stage code is handed to the connection before the write. 4003 and
                        // 4004 later switch on these same codes, 4007 to 4009, in arg1.
                        mSerialPortConnection.setMResponseType(msg.arg1);
                        mSerialPortConnection.write(command);
                    } else {
                        Toast.makeText(mContext,
                                mContext.getString(R.string.device_serial_port_connect_fail),
                                Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                    break;
                default:
                    break;

            }
        }

    };

    private void customSendMessage(int what, int arg1, Object obj) {
        // obtainMessage reuses a pooled Message bound to mHandler. sendMessage then hands the work
        // from IO or computation threads back to the handler's thread.
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    // 传送成功
    private void endSuccessful() {
        isSuccess = true;
        endTransfer();
    }

    // 传送失败
    private void endFail() {
        isSuccess = false;
        endTransfer();
    }

    /**
     * Shared by success and failure. It resets the retry count, closes the dialog and releases the
     * port, in that order.
     */
    private void endTransfer() {
        responseTimes = 0;

        dismiss(); // 关闭进度条
        closeConnection(); // 关闭端口
    }

    private void closeConnection() {
        if (mSerialPortConnection != null) {
            mSerialPortConnection.removeWatcher(this);
            // 端口连接不关闭
            mSerialPortConnection.disConnect(false);
        }
        // Nulling this makes later retries, reads and the end command skip the write; the 4006
        // branch still uses it directly.
        mSerialPortConnection = null;
    }

    /** Writes the command unless closeConnection has already let the port go. */
    private void writeIfConnected(byte[] command) {
        // Reads the field once into a local, because the handler thread may null it while this
        // runs on an IO or computation thread.
        COMConnection connection = mSerialPortConnection;
        if (connection != null) {
            connection.write(command);
        }
    }

    /**
     * Called with each received chunk. The chunk is appended on an IO thread, the progress is
     * shown on the main thread, and then the next read or the end message is sent. Example: for
     * size 1000 and 256-byte chunks, the fourth chunk brings the total to 1024, which is at least
     * 1000, so 4005 is posted.
     */
    @Override
    public void update(byte[] info) {
        // 重置回复次数
        responseTimes = 0;

        // 写入文件
        Observable.just(info)
                .subscribeOn(Schedulers.io())
                .map(new Function<byte[], Integer>() {
                    @Override
                    public Integer apply(byte[] info) throws Exception {
                        // 1. 添加写入
                        FileUtil.writeFile(info, mDesSavedFilePath, mDesSavedFileName);
                        // 2. 更新progress
                        mProgress += info.length;
                        // Returns the running total after this chunk. The final step compares it
                        // with mFileSize.
                        return mProgress;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        // 3. UI更新progress
                        setCustomProgress(mProgress);
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer progress) {
                        // 4. 发送命令
                        if (progress < mFileSize) {
                            // 继续接受数据
                            command = Commands.mSP_ReadData;
                            writeIfConnected(command);
                        } else {
                            // 发送结束命令
                            customSendMessage(4005, 0, null);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failed write is posted as 9001, which ends the transfer unless it has
                        // already succeeded.
                        throwable.printStackTrace();
                        // 写入文件失败，结束传送
                        customSendMessage(9001, 0, null);
                    }
                });

    }
}
