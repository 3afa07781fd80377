/*
 * Drives one FTDI USB serial link through the D2xx library: it opens and configures the first
 * device found, writes command bytes and polls for replies on a 1 ms timer. Incoming chunks are
 * joined into packets using the head byte and the length at offsets 2–5, checked with
 * DataProgress, then routed by head bytes to the Handler as message codes or to the first watcher.
 * Firmware upgrade reads the file in frames of up to 1024 bytes, wraps each one with head, length
 * and checksum, and reports progress to the Handler; each call to upgrading() sends one frame. An
 * 18 s timer armed on each write and a 300 ms timer armed after each received chunk report
 * timeouts, and the 300 ms one also drops any partial packet. connect() and every reply path use
 * the Context and Handler given to init().
 */
package com.cynenix.micms.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.cynenix.micms.connection.devices.Commands;
import com.cynenix.micms.connection.process.DataProgress;
import com.cynenix.micms.interfaces.ICOMConnection;
import com.cynenix.micms.interfaces.ICOMWatched;
import com.cynenix.micms.interfaces.ICOMWatcher;
import com.cynenix.micms.utils.MathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class COMConnection implements ICOMConnection, ICOMWatched {

    /**
     * Volatile so that the double-checked locking in getInstance() publishes a fully built object
     * to other threads.
     */
    private static volatile COMConnection mInstance;
    private Context mContext = null;
    private Handler mHandler = null;
    private InputStream mFileInputStream = null;
    private File mUpgradeFile;
    private Timer mCOMListenerTimer;//用于监听响应数据
    /**
     * timeOut reports a missing reply 18 s after a write; timeOutMini reports a 300 ms silence
     * after a received chunk.
     */
    private Timer timeOut, timeOutMini;
    private int mResponseType = 0;//定义为响应哪个 请求
    private int mProgress = 0;//固件升级进度
    private int oneFrameSize = 1024;//一帧数据大小 bytes
    private byte[] cacheDatas;//缓存一段数据
    /**
     * Holds at most one watcher, since addWatcher() replaces the list and notifyWatchers() calls
     * only the first entry.
     */
    private List<ICOMWatcher> mWatcherList; //设计模式 - 观察者模式
    public static D2xxManager mD2xxManager;
    public FT_Device mFt_Device = null;
    public int DevCount = -1;

    private int readCount;

    private boolean isConnected = false;
    /**
     * Set by the first write that reaches the device; until then readResponse() reads incoming
     * bytes and discards them unparsed.
     */
    private boolean isWrote = false;

    private int calculateLen = -1; //用于计算数据长度，目的：拆包、组包 (用于数据所有头、内容、校验)
    private boolean findHead = false; //标记是否找到(用于数据所有头、内容、校验)

    public static COMConnection getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // building an instance.
        if (null == mInstance) {
            synchronized (COMConnection.class) {
                if (null == mInstance) {
                    mInstance = new COMConnection();
                }
            }
        }
        return mInstance;
    }

    @Override
    public COMConnection init(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        return mInstance;
    }

    @Override
    public boolean connect() {
        isConnected = false;

        try {
            mD2xxManager = D2xxManager.getInstance(mContext);
        } catch (D2xxManager.D2xxException ex) {
            ex.printStackTrace();
        }

        DevCount = createDeviceList();
        if (DevCount > 0) {
            isConnected = connectFunction();
        } else {
            isConnected = false;
        }

        return isConnected;
    }

    @Override
    public void write(byte[] bytes) {
        // Empty arrays are ignored. The reply timeout is armed before the bytes go out, and
        // isWrote lets later replies be parsed.
        if (0 < bytes.length) {
            synchronized (COMConnection.class) {
                if (null == mFt_Device || !mFt_Device.isOpen()) {
                    if (null != mHandler) {
                        mHandler.sendEmptyMessage(4010);
                    }
                } else {
                    startTimer();
                    mFt_Device.write(bytes, bytes.length);
                    isWrote = true;
                }
            }
        }
    }

    @Override
    public void startUpgrade(File file) {
        try {
            mFileInputStream = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        this.mUpgradeFile = file;
        this.mResponseType = 5003;
        upgrading();
    }

    @Override
    public void reUpgradeLastFrame() {
        // Steps progress back one frame and rewinds the stream to the mark set before the last
        // read, so that upgrading() rebuilds the last frame. oneFrameSize still holds the last
        // frame's length, which may be a short final frame.
        this.mProgress -= oneFrameSize;
        try {
            mFileInputStream.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        upgrading();
    }

    @Override
    public void upgrading() {
        // Reopens the stream from the start of mUpgradeFile when no stream is held.
        if (mFileInputStream == null) {
            try {
                mFileInputStream = new BufferedInputStream(new FileInputStream(mUpgradeFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            // Reset on every call because a short final frame leaves a smaller value behind.
            oneFrameSize = 1024;
            byte[] datas = new byte[oneFrameSize];
            // The mark is set at the start of this frame so that reUpgradeLastFrame() can reset
            // the stream back to it. The read below continues from the current position.
            mFileInputStream.mark(oneFrameSize);
            int length = mFileInputStream.read(datas);
            if (0 < length) {
                // A short read shrinks the frame: a 2500-byte file gives reads of 1024, 1024 and
                // 452 bytes, then -1.
                if (length < oneFrameSize) {
                    oneFrameSize = length;
                }
                // Layout: head bytes at 0–1, the length bytes from offset 2, data from offset 6,
                // and one checksum byte last; with a two-byte head a full frame is 2 + 4 + 1 +
                // 1024 = 1031 bytes.
                byte[] bytes = new byte[Commands.mSP_FirmwareDatasHead.length + 4 + 1 + oneFrameSize];
                bytes[0] = (byte) (Commands.mSP_FirmwareDatasHead[0] & 0xFF);//包头
                bytes[1] = (byte) (Commands.mSP_FirmwareDatasHead[1] & 0xFF);//包头
                byte[] lengthByte = MathUtil.int2bytes(oneFrameSize);// 数据区的长度
                System.arraycopy(lengthByte, 0, bytes, 2, lengthByte.length);
                for (int i = 0; i < oneFrameSize; i++) {
                    bytes[i + 6] = datas[i];
                    // Progress counts bytes, not frames, and a 5003 message with the running total
                    // is posted for every byte, so a full frame posts 1024 messages.
                    mProgress++;
                    Message msg = this.mHandler.obtainMessage();
                    msg.what = 5003;
                    msg.arg1 = mProgress;
                    mHandler.sendMessage(msg);
                }
                // getCheckSum() receives the whole array while its last slot is still 0; the
                // result is then stored in that slot.
                byte checkSum = DataProgress.getCheckSum(bytes);
                bytes[bytes.length - 1] = checkSum;
                write(bytes);
            } else if (-1 == length) {
                this.mResponseType = 5002;
                Message msg = this.mHandler.obtainMessage();
                msg.what = this.mResponseType;
                msg.obj = Commands.mSP_EndUpdateFirmware;
                mHandler.sendMessage(msg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startCOMListener() {
        if (mCOMListenerTimer != null) {
            mCOMListenerTimer.cancel();
            mCOMListenerTimer = null;
        }
        mCOMListenerTimer = new Timer();
        mCOMListenerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isConnected) {
                    readResponse();
                }
            }
        }, 0, 1);
    }

    @Override
    public void disConnect(boolean b) {
        closeMiniTimer();
        closeTimer();
        stopCOMListener();
        closePort();
        this.isConnected = false;
        this.mProgress = 0;
        this.mResponseType = -1;
        closeFile();
        mInstance = null;
    }

    @Override
    public void addWatcher(ICOMWatcher watcher) {
        mWatcherList = new ArrayList<>();
        mWatcherList.add(watcher);
    }

    @Override
    public void removeWatcher(ICOMWatcher watcher) {
        if (null != mWatcherList && 0 != mWatcherList.size()) {
            mWatcherList.clear();
        }
    }

    @Override
    public void notifyWatchers(byte[] bytes) {
        if (null != mWatcherList && 0 != mWatcherList.size()) {
            mWatcherList.get(0).update(bytes);
        }
    }

    public void setMResponseType(int mResponseType) {
        this.mResponseType = mResponseType;
    }

    private int createDeviceList() {
        // Zero devices becomes -1 so connect() can test DevCount > 0.
        int devCount = mD2xxManager.createDeviceInfoList(mContext);
        if (devCount > 0) {
            return devCount;
        }
        return -1;
    }

    //Open USB port & Config USB port
    private boolean connectFunction() {
        // A device object already held is reused; otherwise only the first device, index 0, is
        // opened.
        if (mFt_Device == null)
            mFt_Device = mD2xxManager.openByIndex(mContext, 0);
        if (mFt_Device == null)
            return false;
        if (mFt_Device.isOpen()) {
            setConfig();
            return true;
        }
        return false;
    }

    private void setConfig() {
        // Resets the chip, bit mode 0, 2,000,000 baud, 8 data bits, one stop bit and no parity
        // (D2xx constants 0), no flow control with the usual XON 0x11 and XOFF 0x13 characters,
        // and an 80 ms latency timer.
        mFt_Device.resetDevice();
        mFt_Device.setBitMode((byte) 0, (byte) 0);
        mFt_Device.setBaudRate(2 * 1000000);
        mFt_Device.setDataCharacteristics((byte) 8, (byte) 0, (byte) 0);
        mFt_Device.setFlowControl((short) 0, (byte) 0x11, (byte) 0x13);
        mFt_Device.setLatencyTimer((byte) 80);
    }

    private void readResponse() {
        // Runs on the poll thread. If the device is gone while still marked connected, one
        // reconnect is tried; on failure 4001 is sent and, with isConnected false, the poller
        // stops reading.
        if (mFt_Device == null || !mFt_Device.isOpen()) {
            if (isConnected) {
                isConnected = this.connect();
                if (!isConnected) {
                    mHandler.sendEmptyMessage(4001);
                }
            }
            return;
        }
        // Number of bytes waiting, so the read below takes exactly what has arrived.
        readCount = mFt_Device.getQueueStatus();
        if (readCount > 0) {
            byte[] byte_read = new byte[readCount];
            if (mFt_Device != null && mFt_Device.isOpen()) {
                // Cancelled before reading so it cannot fire and discard a packet that this chunk
                // continues.
                closeMiniTimer();
                mFt_Device.read(byte_read, readCount);
                if (isWrote) {
                    dataProgress(byte_read); //数据响应
                    // Re-armed after every chunk, including one that completes a packet, so 9002
                    // follows 300 ms after the last chunk of each reply unless more arrives.
                    startMiniTimer();
                }
            }
        }
    }

    /**
     * 数据处理
     *
     * @param datas
     */
    private void dataProgress(byte[] datas) {
        // A chunk starting with the head byte opens a packet only when none is in progress; inside
        // a packet that byte is ordinary data. Any other chunk with no packet open is dropped.
        if (Commands.mSP_SuccessResponse[0] == datas[0] && findHead == false) {
            this.cacheDatas = datas;
            findHead = true;
        } else {
            if (null == cacheDatas) {
                cacheDatas = null;
                findHead = false;
                return;
            }
            int cacheLength = cacheDatas.length;
            int datasLength = datas.length;
            cacheDatas = Arrays.copyOf(cacheDatas, cacheLength + datasLength);
            System.arraycopy(datas, 0, cacheDatas, cacheLength, datasLength);
        }
        // Counts body bytes so far: if mSP_DatasLengthHead is six bytes long, a packet announcing
        // 10 bytes completes at 6 + 10 + 1 = 17 bytes, where index = 17 - 6 - 1 = 10.
        int index = cacheDatas.length - Commands.mSP_DatasLengthHead.length - 1;
        if (0 < index) {
            // Read once per packet from bytes 2–5 and kept until the packet is finished or
            // dropped.
            if (-1 == calculateLen) {
                byte[] lengthByte = new byte[4];
                lengthByte[0] = cacheDatas[2];
                lengthByte[1] = cacheDatas[3];
                lengthByte[2] = cacheDatas[4];
                lengthByte[3] = cacheDatas[5];
                calculateLen = MathUtil.bytes2Int(lengthByte);
            }
            Message msg = mHandler.obtainMessage();
            msg.arg1 = mResponseType;
            // Needs an exact match; otherwise bytes stay cached until more arrive or the 300 ms
            // timer clears them.
            if ((calculateLen == index) && findHead == true) {
                closeTimer();
                byte[] dataBody = new byte[calculateLen];
                if (validateData(cacheDatas, dataBody)) {
                    msg.what = -1;
                    msg.obj = dataBody;
                    // Routing uses head bytes 1 and 2; for a success reply, byte 6, the first body
                    // byte, splits 4003 from 4002.
                    if (Commands.mSP_SuccessResponse[1] == cacheDatas[1] && Commands.mSP_SuccessResponse[2] == cacheDatas[2]) { //成功响应头
                        if (Commands.mSP_SuccessResponse[6] == cacheDatas[6]) { // 获取日志
                            msg.what = 4003;
                        } else {//获取数据
                            msg.what = 4002;
                        }
                        mHandler.sendMessage(msg);
                    } else if (Commands.mSP_DatasLengthHead[1] == cacheDatas[1]) { //长度请求头
                        msg.what = 4004;
                        mHandler.sendMessage(msg);
                    } else if (Commands.mSP_DatasHead[1] == cacheDatas[1]) { //内容响应头
                        // Content replies go to the watcher, so msg is not sent.
                        notifyWatchers(dataBody);
                    } else if (Commands.mSP_DeviceTimeHead[1] == cacheDatas[1]) {//设备时间响应头
                        msg.what = 4015;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    // On a failed check the whole raw packet, not the body, goes out as 9003.
                    msg.what = 9003;
                    msg.obj = cacheDatas;
                    mHandler.sendMessage(msg);
                }
                // Cleared after every finished packet, valid or not, so the next chunk is matched
                // against the head again.
                cacheDatas = null;
                findHead = false;
                calculateLen = -1;
            }
        }
    }

    private boolean validateData(byte[] allDatas, byte[] dataBody) {
        // The body is copied from offset 6 whether or not the check passes; the check runs over
        // the whole packet.
        for (int i = 0; i < dataBody.length; i++) {
            dataBody[i] = allDatas[i + 6];
        }
        return DataProgress.isChecked(allDatas);
    }

    private void startTimer() {
        // One Timer gets a new task per write; each posts 9001 after 18 s unless closeTimer()
        // cancels the Timer first.
        if (null == timeOut) {
            timeOut = new Timer();
        }
        timeOut.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(9001);
            }
        }, 18 * 1000); //响应超时
    }

    private void startMiniTimer() {
        if (null == timeOutMini) {
            timeOutMini = new Timer();
        }
        timeOutMini.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(9002);
                // Besides reporting 9002, drops any partial packet so the next chunk must start
                // with a head byte.
                cacheDatas = null;
                findHead = false;
                calculateLen = -1;
            }
        }, 300);
    }

    private void closeTimer() {
        if (timeOut != null) {
            timeOut.cancel();
            // A cancelled Timer rejects new tasks, so the field is nulled and startTimer() builds
            // a fresh one.
            timeOut = null;
        }
    }

    private void closeMiniTimer() {
        if (timeOutMini != null) {
            timeOutMini.cancel();
            timeOutMini = null;
        }
    }

    private void stopCOMListener() {
        if (mCOMListenerTimer != null) {
            mCOMListenerTimer.cancel();
            mCOMListenerTimer = null;
        }
    }

    private void closeFile() {
        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFileInputStream = null;
        }
        // Forgets the file as well, so upgrading() has nothing to reopen.
        mUpgradeFile = null;
    }

    private void closePort() {
        if (mFt_Device != null) {
            if (mFt_Device.isOpen()) {
                mFt_Device.close();
            }
        }
        // Resets parse state and isWrote so a later connection starts with an empty cache and
        // ignores input until the next write.
        isWrote = false;
        readCount = 0;
        DevCount = -1;
        calculateLen = -1;
        cacheDatas = null;
        findHead = false;
    }
}
