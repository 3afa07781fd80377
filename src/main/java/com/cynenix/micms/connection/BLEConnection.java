/*
 * Connects the app to one BLE ECG device and reports every outcome to the ConnectCallBack as a
 * JSON-serialized CallResult. It binds BluetoothLeService and reacts to the service's GATT
 * broadcasts, moving through connected, services discovered, notifications enabled and device
 * state queried. Commands go out through one writable characteristic, and replies come back to
 * mHandler as message 2. ECG samples pushed to update() are queued in mToDrawData and drained by a
 * background thread. That thread draws the wave, reports recorded seconds once per second of
 * samples, and runs arrhythmia checks that may save a four-second piece through SampleAssist. init
 * must run before connect because callBack and the receiver use the objects it creates. mCommands
 * always holds the last command written, and replies are judged against it.
 */
package com.cynenix.micms.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.cynenix.micms.R;
import com.cynenix.micms.assist.SampleAssist;
import com.cynenix.micms.bean.CallResult;
import com.cynenix.micms.bean.SuccessResult;
import com.cynenix.micms.connection.devices.Commands;
import com.cynenix.micms.connection.filters.UuidAndBroadcastFilter;
import com.cynenix.micms.connection.process.DataProgress;
import com.cynenix.micms.connection.services.BluetoothLeService;
import com.cynenix.micms.draw.DrawRealTimeWave;
import com.cynenix.micms.greendao.AbNormalECGPiece;
import com.cynenix.micms.interfaces.ConnectCallBack;
import com.cynenix.micms.interfaces.IBLEConnection;
import com.cynenix.micms.interfaces.IBLEWatcher;
import com.cynenix.micms.utils.DateUtil;
import com.cynenix.micms.utils.MathUtil;
import com.cynenix.micms.utils.StringUtil;
import com.cynenix.micms.utils.TimeUtil;
import com.cynenix.micms.utils.WindowUtil;
import com.cynenix.mirhythm.algthm.RTECG;
import com.cynenix.mirhythm.algthm.SArrhymiaResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 蓝牙连接对外功能的实现
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class BLEConnection implements IBLEConnection, IBLEWatcher {

    static {
        // Runs once when the class is initialized, so the library is loaded before getInstance can
        // hand out an instance.
        System.loadLibrary("rtalgthm");
    }

    // volatile lets the double-checked locking in getInstance publish a fully built instance to
    // other threads.
    private static volatile IBLEConnection mInstance;
    /**
     * 指令通信失败的重试次数
     */
    private static int reTryTimes;

    /**
     * 用于展示的采样时长（秒）
     */
    private long mSampleTimeForShow;
    /**
     * 是否展示过静态背景
     */
    private boolean isBGDrawn;
    /**
     * 波形图的放大比
     */
    private float mScale = 0;
    /**
     * 1毫米=1个小格子
     * 小格子数量
     */
    private int smallGridNum = 0;
    /**
     * 每秒走多少mm
     */
    private float mSpeed = 25;
    // Group counter for drawECGWave: the k-th group of samples ends when the running sample total
    // reaches about k * mNumberPoint * 2.
    private int mNumCalCount = 1;
    // Samples consumed by all earlier groups since the last wrap; subtracted so the fractional
    // group sizes do not drift.
    private int mLastCalSumPoint = 0;
    // Samples per pixel. It is recomputed in surfaceCreated; 5 is only used until then.
    private float mNumberPoint = 5;
    // Samples per second. It sets RTECG's rate, the piece length, the one-second boundaries and
    // the minute-based save intervals.
    private int mSampleRate = 128;
    // Reduced points waiting to be pushed to the view once there are more than mViewRefreshSize of
    // them.
    private List<Short> mRealDrawList = new ArrayList<>();
    //  ----------------------------------- 异常分享片段保存 -------------------------------
    private List<Short> mPieceData = new ArrayList<>();
    // Evaluated at field initialization after mSampleRate, so the piece window holds 128 * 4 = 512
    // samples, four seconds.
    private int mPieceLen = mSampleRate * 4;
    // Set on the handler thread when an abnormality passes isFrequencyReach. The draw thread
    // clears it after saving one piece.
    private boolean isPieceProgressing = false;
    // Abnormal column stored with the next saved piece.
    private int mAbNormalCode = -1;
    // Column of the previous detection, -1 for none. It is reset when sampling starts (reply 203).
    private int mLastAbNormalCode = -1;
    // Per abnormal column, the minutes of sampling that must pass before the same column is saved
    // again: 5, then 15, then 30.
    private Map<Integer, Integer> mIntervals = new HashMap<>();
    // Samples received while sampling since the last save decision reset it; compared against
    // mIntervals in isFrequencyReach.
    private int mInterval = 0;
    // Created in surfaceCreated, so drawing before the surface exists has nothing to draw on.
    private DrawRealTimeWave mRealDrawWave = null;
    private Thread mDrawThread;

    // Samples received while the device reports sampling; reset on 203, 204 and a sampling state
    // reply.
    private long mDataCount;
    // Last value from the step broadcast, 0 when the extra is absent.
    private int mStepCount;
    private Context mContext;
    // True between onServiceConnected and unBindService. The draw loop stops once it turns false.
    private boolean isBound = false;
    // True from binding until GATT connects. A disconnect while it is true triggers a reconnect
    // instead of a teardown.
    private boolean isConnecting = false;
    // Mirrors whether the device is streaming ECG. update() queues samples only while it is true.
    private boolean isReceivingData = false;
    // Gates the RTECG check in drawECGWave. Set by enableAbnormalShow and cleared by
    // clearAbNormalEcg.
    private boolean isAbnormalEnable = false;
    private String mUserFlag;
    // Set by disConnect. While true, unBindService skips unbinding and bitmap recycling;
    // unBindService resets it to false, so it affects one teardown only.
    private boolean isDestroy = false;
    private SurfaceView mECGSurfaceView;
    private String mDeviceAddress;
    private ConnectCallBack mConnectCallBack;
    private CallResult mCallResult;
    private SuccessResult mSuccessResult;
    private SampleAssist mSampleAssist;
    private IBLEWatcher mIBLEWatcher;
    // Number of reduced points collected before one drawToView call, taken from the paper speed
    // when the draw loop starts.
    private int mViewRefreshSize;
    // Whole seconds the device had already recorded when its state was read; added to the local
    // count for display.
    private int mSampleTimeOfDevice;
    // Samples since the last one-second reset. A multiple of mSampleRate marks one second of data.
    private int mTotalDataCount;

    /**
     * 待计算的波形点，每凑够一组就取最大最小值放入绘制列表，然后清空。
     */
    private List<Short> mEcgWaveDrawData = new ArrayList<>();
    // Filled by update() from the service's callback and drained by the draw thread, so no sample
    // is handled on the broadcast path.
    private final LinkedBlockingDeque<Short> mToDrawData = new LinkedBlockingDeque<>();
    //  --------------------------------- BluetoothService ---------------------------
    private BluetoothLeService mBluetoothLeService;
    // Last command written. DataProgress matches replies against it, and a 201 reply resends it.
    private byte[] mCommands = Commands.mBLE_QueryState;
    //  ---------------------------------------- Characters ------------------------------------
    private BluetoothGattCharacteristic mBatteryCharacter = null;
    // Set during discovery. writeCommands dereferences it, so commands can only be sent after
    // services were discovered.
    private BluetoothGattCharacteristic mWritableCharacter = null;
    // The four device-info characteristics. readDeviceInfo reads them head first, one read at a
    // time.
    private Queue<BluetoothGattCharacteristic> mDeviceInfoCharacters = new LinkedBlockingDeque<>();
    // Collects the info characteristics as each read succeeds, so the queue can be refilled when
    // the pass ends.
    private List<BluetoothGattCharacteristic> mDeviceInfoCharaList = new LinkedList<>();
    // ECG data, writable command and step characteristics, enabled together by handler message 1.
    private Queue<BluetoothGattCharacteristic> mNotifyCharacters = new LinkedList<>();
    //  --------------------------------- ServiceConnection -----------------------------------
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Registers this object as a watcher only when a surface view was set, so update()
        // receives samples only when there is a view to draw on. It then initializes the service
        // and connects to the stored address. If initialization fails, it unbinds and reports -1.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only because the service runs in the same process and returns its
            // LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (null != mECGSurfaceView) {
                mBluetoothLeService.addWatcher(BLEConnection.this);
            }
            if (null != mIBLEWatcher) {
                mBluetoothLeService.addWatcher(mIBLEWatcher);
            }
            isBound = true;
            isConnecting = true;
            if (mBluetoothLeService.initialize()) {
                mBluetoothLeService.connect(mDeviceAddress);
            } else {
                isConnecting = false;
                unBindService();
                callBack(-1, mContext.getString(R.string.init_ble_fail));
            }
        }

        // Clears isBound and binds again with the same connection, so onServiceConnected runs once
        // more and repeats the connect.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isBound = false;
            mContext.bindService(new Intent(mContext, BluetoothLeService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    };
    //    ----------------------------------- BroadCastReceivers -----------------------------
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Dispatches on the action string. Every action handled here must also be added in
        // makeGattUpdateIntentFilter or it never arrives.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynenix.bluenrg.ACTION_GATT_CONNECTED".equals(action)) {
                //  First status. ===============> 连接成功(1)
                isConnecting = false;//连接成功，不再处于连接中
                // Marks the link up, then starts discovery; its result comes back as
                // ACTION_GATT_SERVICES_DISCOVERED.
                mSuccessResult.setConnected(true);
                mBluetoothLeService.discoverServices();
            } else if ("com.cynenix.bluenrg.ACTION_GATT_DISCONNECTED".equals(action)) {
                //  Second status. =========================================> 断开连接(2)
                //断开连接后不再传回数据，数据回调的标识修改
                isReceivingData = false;
                // Both flags take the value of isReceivingData, which was just set to false.
                mSuccessResult.setConnected(isReceivingData);
                mSuccessResult.setReceivingData(isReceivingData);
                if (isConnecting) {//如果还在连接中就断开了，就得重新连接
                    if (null != mBluetoothLeService) {
                        // Reconnects when the link dropped before reaching the connected state. If
                        // connect returns false, the connection is torn down and -1 is reported.
                        if (mBluetoothLeService.connect(mDeviceAddress)) {
                            isConnecting = true;
                        } else {
                            //如果连接失败，则返回连接失败的标识
                            isConnecting = false;
                            unBindService();
                            callBack(-1, mContext.getString(R.string.init_ble_fail));
                        }
                    } else {
                        //如果为空，也返回连接失败的标识
                        isConnecting = false;
                        unBindService();
                        callBack(-1, mContext.getString(R.string.init_ble_fail));
                    }
                } else {//如果不是连接中，而是用户主动断开的，则断开连接
                    // A disconnect after the connected state removes the external watcher, unbinds
                    // and reports code 0.
                    if (null != mIBLEWatcher && null != mBluetoothLeService) {
                        mBluetoothLeService.removeWatcher(mIBLEWatcher);
                    }
                    //释放服务
                    unBindService();
                    callBack(0, "");
                }
            } else if ("com.cynenix.bluenrg.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Third status. =======================================> 连接完成(3)
                if (displayGattServices(mBluetoothLeService.getSupportedGattServices())) {
                    // Posts to the handler instead of enabling notifications inside the receiver;
                    // handler message 1 does the enabling.
                    mHandler.sendEmptyMessage(1);
                } else {
                    // Reported when the service list is empty or lacks one of the required
                    // characteristics.
                    callBack(-1, mContext.getString(R.string.find_ble_service_fail));
                }
            } else if ("com.cynenix.bluenrg.ACTION_GATT_NOTIFYCATION_SETTED".equals(action)) {
                // Fourth status. ======================================> 连接就绪(4)
                queryDeviceState();
            } else if ("com.cynenix.bluenrg.ACTION_GATT_COMMAND_AVAILABLE".equals(action)) {
                //指令，查询状态、开始采样、停止采样、设置设备时间等都会返回指令任务。
                byte[] result = intent.getByteArrayExtra("ble_commands_response");
                // Turns the raw reply into a state code (201 to 210) and posts it, with the bytes,
                // to the handler.
                int state = DataProgress.progressCommands(result, mCommands);
                //根据不同的命令来做不同的回调
                Message message = mHandler.obtainMessage();
                message.what = 2;
                message.arg1 = state;
                message.obj = result;
                mHandler.sendMessage(message);
            } else if ("com.cynenix.bluenrg.ACTION_GATT_STEP_AVAILABLE".equals(action)) {
                //  Daily step data.
                mStepCount = intent.getIntExtra("ble_step_data", 0);
            } else if ("com.cynenix.bluenrg.ACTION_GATT_BATTARY_LEVEL".equals(action)) {
                //  battery.
                mSuccessResult.setBatteryLevel(intent.getByteExtra("devices_battery_level", (byte) 100));
                // The battery extra defaults to 100 when absent; every battery broadcast produces
                // a callback.
                callBack(0, "");
            } else if ("com.cynenix.bluenrg.ACTION_GATT_GET_INFO_SUCCESS".equals(action)) {
                //获取设备信息的成功结果
                String result = new String(intent.getByteArrayExtra("device_info"));
                boolean isPositive = true;
                // Reads are issued one at a time from the head, so this reply belongs to the head
                // characteristic.
                UUID poll = mDeviceInfoCharacters.peek().getUuid();
                if (poll.equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_MANUFACTURER_NAME)) {
                    mSuccessResult.setManuaFacturerName(result);
                } else if (poll.equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_SERIAL_NUMBER)) {
                    mSuccessResult.setSerialNum(result);
                } else if (poll.equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HARDWARE_VERSION)) {
                    mSuccessResult.setHardwareVersion(result);
                } else if (poll.equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_FIRMWARE_VERSION)) {
                    mSuccessResult.setFirmwareVersion(result);
                } else {
                    isPositive = false;
                }
                // Only a recognised reply moves the head into the list. Otherwise the head stays
                // and the same characteristic is read again.
                if (isPositive) {
                    mDeviceInfoCharaList.add(mDeviceInfoCharacters.poll());
                }
                if (mDeviceInfoCharacters.size() > 0) {
                    // Starts the next read; peek keeps the characteristic queued until its reply
                    // arrives.
                    mBluetoothLeService.readCharacteristic(mDeviceInfoCharacters.peek());
                } else {
                    //读取完毕，恢复特征队列
                    mDeviceInfoCharacters.clear();
                    mDeviceInfoCharacters.addAll(mDeviceInfoCharaList);
                    callBack(0, "");
                }
            } else if ("com.cynenix.bluenrg.ACTION_GATT_GET_INFO_FAIL".equals(action)) {
                // A failed read leaves the head in place, so the same characteristic is read
                // again.
                if (mDeviceInfoCharacters.size() > 0) {
                    mBluetoothLeService.readCharacteristic(mDeviceInfoCharacters.peek());
                } else {
                    mDeviceInfoCharacters.clear();
                    mDeviceInfoCharacters.addAll(mDeviceInfoCharaList);
                    callBack(0, "");
                }
            } else if ("com.cynenix.bluenrg.ACTION_GATT_RSSI".equals(action)) {
                //  信号强度
                mSuccessResult.setRssi(intent.getIntExtra("devices_rssi", 0));
                // Each RSSI reading produces one callback with the full SuccessResult.
                callBack(0, "");
            }
        }
    };
    //    ----------------------------------- Handler -----------------------------
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 comes from discovery, what 2 from command replies, and what 3 from the draw
            // thread's arrhythmia check.
            if (msg.what == 1) {
                //服务发现完成，打开通知
                mBluetoothLeService.setCharacteristicNotifications(mNotifyCharacters, true);
            } else if (msg.what == 2) {
                //指令返回结果
                switch (msg.arg1) {
                    // Communication failure: the last command is resent up to twice. The return
                    // skips the retry reset below. Example: the first and second 201 replies
                    // resend and raise the count to 1 and 2; the third resets it and reports -1.
                    case 201:
                        //通信失败，重试
                        if (reTryTimes < 2) {
                            writeCommands(mCommands);
                            reTryTimes++;
                        } else {
                            reTryTimes = 0;
                            callBack(-1, mContext.getString(R.string.ble_communication_fail));
                        }
                        return;
                    // Replies to a 202 with the record-on command built from the current time.
                    // Starting a recording can therefore take two round trips.
                    case 202:
                        mCommands = Commands.recordOnCommand(Calendar.getInstance());
                        writeCommands(mCommands);
                        break;
                    // Recording started: clears counters and detection history so record time and
                    // save intervals start from zero.
                    case 203:
                        //开始采样
                        mSuccessResult.setSampling(true);
                        mDataCount = 0L;
                        mSampleTimeForShow = 0L;
                        mLastAbNormalCode = -1;
                        mInterval = 0;
                        mIntervals.clear();
                        callBack(0, "");
                        break;
                    case 204:
                        //停止采样
                        mDataCount = 0L;
                        mSampleTimeOfDevice = 0;
                        mSuccessResult.setSampling(false);
                        callBack(0, "");
                        break;
                    // Streaming started: starts the draw thread, which waits until the connection
                    // is also bound.
                    case 205:
                        //开始传输数据
                        isReceivingData = true;
                        mSuccessResult.setReceivingData(isReceivingData);
                        startDrawThread();
                        callBack(0, "");
                        break;
                    // Streaming stopped, the expected reply to disConnect's transfer-off command,
                    // so the connection is closed here.
                    case 206:
                        //停止传输数据
                        isReceivingData = false;
                        mSuccessResult.setReceivingData(false);
                        closeService();
                        break;
                    case 207:
                        //设备状态
                        progressState((byte[]) msg.obj);
                        break;
                    case 208:
                        mSuccessResult.setDeviceTimeSet(true);
                        callBack(0, "");
                        break;
                    // Bytes 4 to 7 of the reply hold the device time and are formatted into
                    // SuccessResult.
                    case 210:
                        //设备时间
                        Calendar calendar = TimeUtil.bytesToCalendar(Arrays.copyOfRange((byte[]) msg.obj, 4, 8));
                        mSuccessResult.setDeviceTime(DateUtil.formatDate(calendar.getTime(),
                                DateUtil.mDateTimeFormat1));
                        callBack(0, "");
                        break;
                    default:
                        break;
                }
                // Any reply other than 201 clears the retry counter.
                reTryTimes = 0;
            } else if (msg.what == 3) {
                //异常检测
                if (isSegmentProgress()) {
                    isPieceProgressing = true;
                }
            }
        }
    };

    // Private, so getInstance is the only way to obtain the shared instance.
    private BLEConnection() {
        //单例
    }

    // Makes the surface a transparent overlay on top of the window and defers scale setup until
    // the surface exists.
    private void surfaceHolderListener() {
        SurfaceHolder holder = mECGSurfaceView.getHolder();
        //zOrderOnTop 决定了是否要置顶这个SurfaceView，
        // 设置为true直接就会在window的顶部显示出来
        mECGSurfaceView.setZOrderOnTop(true);
        //设置画面格式，PixelFormat.TRANSPARENT (透明)
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                //  1毫米有几个像素点
                mScale = (float) mECGSurfaceView.getWidth() / smallGridNum;
                // Samples per pixel: 128 / (25 mm/s * 18 px/mm) ≈ 0.284 for the example above.
                mNumberPoint = mSampleRate / (mSpeed * mScale);
                //生成一个波形图绘制控制类
                mRealDrawWave = new DrawRealTimeWave(mContext, mECGSurfaceView);
                //第一次直接绘制
                mRealDrawWave.reDraw();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
    }

    //  ----------------------------------- open funciton ------------------------------------
    public static IBLEConnection getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads from both creating one.
        if (null == mInstance) {
            synchronized (BLEConnection.class) {
                if (null == mInstance) {
                    mInstance = new BLEConnection();
                }
            }
        }
        return mInstance;
    }

    @Override
    public IBLEConnection init(Context context, ConnectCallBack connectCallBack) {
        // Every later call relies on these objects, so this must run before connect or
        // setSurfaceView. A second call replaces the result objects.
        mContext = context;
        mConnectCallBack = connectCallBack;
        mCallResult = new CallResult();
        mSuccessResult = new SuccessResult();
        // Starts the analyzer at the same 128 Hz rate used for timing and piece length.
        RTECG.initRTECGAnly(mSampleRate, 2.656399965286255, (short) 1);
        return this;
    }

    @Override
    public IBLEConnection addWatcher(IBLEWatcher watcher) {
        // Only one external watcher is kept; onServiceConnected registers it with the service.
        mIBLEWatcher = watcher;
        return this;
    }

    @Override
    public IBLEConnection setSurfaceView(SurfaceView surfaceView) {
        // Uses mContext, so init must come first. The grid count must be set before the surface is
        // created, because surfaceCreated divides by it.
        WindowUtil windowUtil = new WindowUtil(mContext);
        //获取手机的屏幕上有多少个小格子
        smallGridNum = windowUtil.getSmallGridNum(mContext);
        mECGSurfaceView = surfaceView;
        surfaceHolderListener();
        return this;
    }

    @Override
    public void connect(String address) {
        // An empty address is ignored without any callback.
        if (StringUtil.isEmpty(address)) {
            return;
        }
        mDeviceAddress = address;
        if (null != mSampleAssist) {
            mSampleAssist.setDeviceAddress(address);
        }
        Intent intent = new Intent(mContext, BluetoothLeService.class);
        // Starting and binding the service lets it keep running after unbind. The receiver is
        // registered on every connect and unregistered in unBindService.
        mContext.startService(intent);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mContext.registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter());
    }

    //开启异常片段检测
    @Override
    public void enableAbnormalShow(String userFlag) {
        // Enables the RTECG check in drawECGWave and prepares SampleAssist, which stores the saved
        // pieces.
        isAbnormalEnable = true;
        // A new result object is used for each enable; SampleAssist takes the address that is
        // current at this point, and connect gives it the address connected later.
        mArrhymiaResult = new SArrhymiaResult();
        mUserFlag = userFlag;
        mSampleAssist = new SampleAssist(mContext, mUserFlag, mDeviceAddress);
    }

    @Override
    public void queryDeviceState() {
        // The reply arrives as state 207 and is handled by progressState.
        mCommands = Commands.mBLE_QueryState;
        writeCommands(mCommands);
    }

    @Override
    public void readRSSI() {
        // The value arrives as ACTION_GATT_RSSI. Without a bound service, nothing happens.
        if (null != mBluetoothLeService) {
            mBluetoothLeService.readRemoteRssi();
        }
    }

    @Override
    public void readBattery() {
        // Reads the characteristic found as UUID_CHARACTERISTIC_PRESENTATION during discovery.
        if (null != mBluetoothLeService) {
            mBluetoothLeService.readCharacteristic(mBatteryCharacter);
        }
    }

    @Override
    public void readDeviceInfo() {
        // Runs only when all four info characteristics are queued. During a pass the queue
        // shrinks, so a second call before the pass ends is ignored.
        int size = 4;
        if (null != mBluetoothLeService && size == mDeviceInfoCharacters.size()) {
            mDeviceInfoCharaList.clear();
            mBluetoothLeService.readCharacteristic(mDeviceInfoCharacters.peek());
        }
    }

    @Override
    public int readStepCount() {
        // Returns the last broadcast value, not a fresh read.
        return mStepCount;
    }

    @Override
    public void startSampling() {
        // The device's reply decides the next step; a 202 reply is answered with the record-on
        // command.
        mCommands = Commands.userSignCommand();
        writeCommands(mCommands);
    }

    @Override
    public void showAbNormalEcg() {
        // Does nothing until enableAbnormalShow has created SampleAssist.
        if (null != mSampleAssist) {
            mSampleAssist.showWarnList();
        }
    }

    @Override
    public IBLEConnection stopSampling() {
        // The reply 204 clears the sampling flag and counters.
        mCommands = Commands.mBLE_Record_Off;
        writeCommands(mCommands);
        return this;
    }

    @Override
    public void clearAbNormalEcg(String userFlag, String deviceMacAddress) {
        // Clears stored pieces only while detection is enabled, then disables detection either
        // way.
        if (null != mSampleAssist && isAbnormalEnable) {
            mSampleAssist.setUserFlag(userFlag);
            mSampleAssist.setDeviceAddress(deviceMacAddress);
            mSampleAssist.clearPiece();
        }
        isAbnormalEnable = false;
    }

    @Override
    public void setDeviceTime(Calendar calendar) {
        // The range is inclusive: 2000 and 2063 are accepted, 1999 and 2064 are rejected with -1
        // and no command is sent.
        int yearLow = 2000;
        int yearHigh = 2063;
        if (calendar.get(Calendar.YEAR) < yearLow || calendar.get(Calendar.YEAR) > yearHigh) {
            callBack(-1, mContext.getString(R.string.error_native_time_zone));
            return;
        }
        //年份有效
        int style = 1;
        mCommands = Commands.setTimeCommand(calendar, style);
        writeCommands(mCommands);
    }

    @Override
    public void getDeviceTime() {
        // The reply arrives as state 210.
        mCommands = Commands.mBLE_QueryTime;
        writeCommands(mCommands);
    }

    @Override
    public void disConnect(boolean isDestroy) {
        // While streaming, only the transfer-off command is sent here; its 206 reply calls
        // closeService.
        this.isDestroy = isDestroy;
        //如果正在传输数据，则先停止传输
        if (isReceivingData) {
            mCommands = Commands.mBLE_Trans_Off;
            writeCommands(mCommands);
        } else {
            //停止服务回调
            closeService();
        }
    }

    // Disconnects the link if it is up, unbinds, reports code 0, then clears the service's
    // watchers and drops the reference.
    private void closeService() {
        //停止服务
        if (mSuccessResult.isConnected()) {
            if (null != mBluetoothLeService) {
                mBluetoothLeService.disconnect();
            }
            mSuccessResult.setConnected(false);
        }
        unBindService();
        callBack(0, "");
        // removeAll runs after the callback, on the old reference, before it is set to null.
        if (null != mBluetoothLeService) {
            mBluetoothLeService.removeAll();
        }
        mBluetoothLeService = null;
    }

    @Override
    public void unBindService() {
        // Unbinds and unregisters only when bound and not in the destroy teardown. The isBound
        // check prevents unregistering a receiver twice.
        if (isBound && !isDestroy) {
            mContext.unbindService(mServiceConnection);
            mBluetoothLeService.removeWatcher(this);
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        if (mRealDrawWave != null && !isDestroy) {
            mRealDrawWave.recycleBgBitmap();
        }
        // Lets the next drawing pass redraw the grid background. The flags are reset even when
        // nothing was unbound.
        isBGDrawn = false;
        isBound = false;
        isDestroy = false;
    }
//    ------------------------------------- functions ---------------------------------------

    private static IntentFilter makeGattUpdateIntentFilter() {
        // The actions here must match those handled in mBroadcastReceiver.onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cynenix.bluenrg.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.cynenix.bluenrg.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.cynenix.bluenrg.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.cynenix.bluenrg.ACTION_GATT_COMMAND_AVAILABLE");
        intentFilter.addAction("com.cynenix.bluenrg.ACTION_GATT_STEP_AVAILABLE");
        intentFilter.addAction("com.cynenix.bluenrg.ACTION_GATT_NOTIFYCATION_SETTED");
        intentFilter.addAction("com.cynenix.bluenrg.ACTION_GATT_BATTARY_LEVEL");
        intentFilter.addAction("com.cynenix.bluenrg.ACTION_GATT_GET_INFO_SUCCESS");
        intentFilter.addAction("com.cynenix.bluenrg.ACTION_GATT_GET_INFO_FAIL");
        intentFilter.addAction("com.cynenix.bluenrg.ACTION_GATT_RSSI");
        return intentFilter;
    }

    /**
     * 遍历所有服务的特征，找齐需要的通知、设备信息和电量特征后返回true。
     *
     * @param gattServices mBluetoothLeService.getSupportedGattServices()
     * @return gatt服务是否可用
     */
    private boolean displayGattServices(List<BluetoothGattService> gattServices) {
        // A null or empty list fails immediately.
        if (gattServices == null || gattServices.size() == 0) {
            return false;
        }
        // Clearing first keeps a repeated discovery from queuing duplicates.
        mDeviceInfoCharacters.clear();
        mNotifyCharacters.clear();
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                UUID uuid = characteristic.getUuid();
                // ECG data, writable command and step characteristics go to the notify queue; the
                // writable one is also kept for commands.
                if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_ECG_DATA.equals(uuid)) {
                    mNotifyCharacters.offer(characteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND.equals(uuid)) {
                    mWritableCharacter = characteristic;
                    mNotifyCharacters.offer(characteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_STEP_DATA.equals(uuid)) {
                    mNotifyCharacters.offer(characteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_PRESENTATION.equals(uuid)) {
                    mBatteryCharacter = characteristic;
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_MANUFACTURER_NAME.equals(uuid)) {
                    mDeviceInfoCharacters.offer(characteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_SERIAL_NUMBER.equals(uuid)) {
                    mDeviceInfoCharacters.offer(characteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HARDWARE_VERSION.equals(uuid)) {
                    mDeviceInfoCharacters.offer(characteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_FIRMWARE_VERSION.equals(uuid)) {
                    mDeviceInfoCharacters.offer(characteristic);
                }
                // Checked after each characteristic: it returns true as soon as three notify
                // characteristics, four info characteristics and the battery characteristic are
                // found. Later characteristics are not scanned.
                int sum = 3;
                int deviceInfoCharactersSum = 4;
                if (sum == mNotifyCharacters.size() &&
                        deviceInfoCharactersSum == mDeviceInfoCharacters.size() &&
                        null != mBatteryCharacter) {
                    return true;
                }
            }
        }
        return false;
    }

    // The value is set even when no service is bound, but it is written only when one is.
    private void writeCommands(byte[] commands) {
        mWritableCharacter.setValue(commands);
        //多线程
        if (null != mBluetoothLeService) {
            // Serialises writes from the handler and other threads; the lock is the same class
            // monitor that getInstance uses.
            synchronized (BLEConnection.class) {
                mBluetoothLeService.writeCharacteristic(mWritableCharacter);
            }
        }
    }

    private void progressState(byte[] result) {
        // Byte 4 is a bit field: bit 0 means sampling, bit 1 streaming, bit 2 a stored record.
        // Example: 0x05 means sampling with a record but not streaming, so transfer-on is sent and
        // its 205 reply starts the draw thread.
        if (0 == (result[4] & 1)) {
            //未采样
            mSampleTimeOfDevice = 0;
            mSuccessResult.setSampling(false);
        } else {
            //采样中
            initAutoSamplingState(result);
            mSuccessResult.setSampling(true);
        }
        if (0 == (result[4] & 4)) {
            mSuccessResult.setExistRecord(false);
        } else {
            mSuccessResult.setExistRecord(true);
        }
        if (0 == (result[4] & 2)) {
            mCommands = Commands.mBLE_Trans_On;
            writeCommands(mCommands);
            isReceivingData = false;
        } else {
            isReceivingData = true;
            startDrawThread();
            mSuccessResult.setReceivingData(isReceivingData);
            callBack(0, "");
        }
    }

    // Bytes 5 to 8 hold a sample count, converted to whole seconds. Example: 12800 samples / 128 =
    // 100 s.
    private void initAutoSamplingState(byte[] result) {
        byte[] use = new byte[]{result[5], result[6], result[7], result[8]};
        mSampleTimeOfDevice = MathUtil.bytes2Int(use) / mSampleRate;
        mSampleTimeForShow = 0L;
        mDataCount = 0L;
    }

    // Each callback carries the full SuccessResult snapshot with code 0 for success or -1 for
    // error.
    private void callBack(int code, String errorMsg) {
        mCallResult.setCode(code);
        mCallResult.setErrorMsg(errorMsg);
        mCallResult.setSuccessResult(mSuccessResult);
        mConnectCallBack.connectResult(JSON.toJSONString(mCallResult));
    }

    /**
     * 检测到异常并且达到保存频率时返回true
     */
    private boolean isSegmentProgress() {
        // Column -1 means RTECG found nothing. Otherwise the result is reported and replaced, so
        // the next check fills a fresh object.
        short mColumn = DataProgress.getAbnormalColumnPos(mArrhymiaResult);
        boolean result = false;
        if (-1 != mColumn) {
            mConnectCallBack.diagnoseResult(mArrhymiaResult);
            mArrhymiaResult = new SArrhymiaResult();
            if (isFrequencyReach(mColumn)) {
                result = true;
                mAbNormalCode = mColumn;
            }
        }
        return result;
    }

    // The first detection of a column, or a column different from the last, saves at once and sets
    // a 5-minute gap. A repeat of the same column saves only when more than gap * 60 * 128 samples
    // have passed (38400 for 5 minutes). The gap then becomes 15, and 30 after that. Reading the
    // map cannot unbox null, because a repeat means put already ran for this column.
    private boolean isFrequencyReach(int column) {
        boolean result = true;
        if (mLastAbNormalCode == column) {
            int interval = mIntervals.get(column);
            int seconds = 60;
            int bound = 5;
            int upBound = 15;
            int downBound = 30;
            if (mInterval > interval * seconds * mSampleRate) {
                //频率达到,没有达到则不保存
                mInterval = 0;
                interval = bound == interval ? upBound : downBound;
                mIntervals.put(column, interval);
            } else {
                result = false;
            }
        } else {
            //clear last interval and related time.
            mInterval = 0;
            mIntervals.put(column, 5);
        }
        mLastAbNormalCode = column;
        return result;
    }

    // Keeps at most one live draw thread, and discards samples queued before it starts.
    private void startDrawThread() {
        if (null != mDrawThread && mDrawThread.isAlive()) {
            return;
        }
        mToDrawData.clear();
        mDrawThread = new Thread(getDrawRunnable());
        mDrawThread.start();
    }

    private Runnable getDrawRunnable() {
        Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                // Waits in 500 ms steps until streaming and bound. It then polls without blocking
                // until either flag drops or there is no view, and the thread ends.
                while (!isReceivingData || !isBound) {
                    SystemClock.sleep(500);
                }
                mViewRefreshSize = MathUtil.getRefreshInterval(mSpeed);
                while (isReceivingData && isBound && null != mECGSurfaceView) {
                    Short shortData = mToDrawData.poll();
                    if (null != shortData) {
                        //绘制波形
                        drawECGWave(shortData);
                    }
                }
            }
        };
        return drawRunnable;
    }

    private SArrhymiaResult mArrhymiaResult;

    @Override
    public void update(short ecgData, short heartBeat, boolean leadSignOff, int currentStep) {
        if (isReceivingData) {
            synchronized (mToDrawData) {
                mToDrawData.offer(ecgData);
            }
        } else {
            mToDrawData.clear();
        }
    }

    private void drawECGWave(short shortData) {
        // The background is drawn once per binding; unBindService resets the flag.
        if (!isBGDrawn && null != mECGSurfaceView) {
            mRealDrawWave.reDrawBackground();
            isBGDrawn = true;
        }
        boolean isSampling = mSuccessResult.isSampling();
        //  AF , Arrhymia, 相关的。
        mTotalDataCount++;
        if (isSampling) {
            mDataCount++;
        }
        //  RealWave draw
        if (null != mECGSurfaceView) {
            Log.i("draw", "绘制波形");
            mEcgWaveDrawData.add(shortData);
            // Example with mNumberPoint 5: the first target is 1*5*2 - 0 = 10 samples, and after
            // that group the next target is 2*5*2 - 10 = 10. With 0.284, every target is below 1,
            // so each sample is its own group.
            float interval = mNumCalCount * mNumberPoint * 2 - mLastCalSumPoint;
            int wavePointLen = mEcgWaveDrawData.size();
            //当前待绘制的一组波形点的数量大于等于调整间距,绘制波形
            int currentLen = 5;
            if (wavePointLen > 0 && wavePointLen >= interval) {
                List<Short> maxMinValue = MathUtil.getMaxMinValue(mEcgWaveDrawData);
                mRealDrawList.addAll(maxMinValue);
                mLastCalSumPoint += mEcgWaveDrawData.size();
                mNumCalCount++;
                // Wraps the group arithmetic after (smallGridNum - 5) * 8 groups, 440 for 60
                // grids.
                if (mNumCalCount >= (smallGridNum - currentLen) * 8) {
                    mNumCalCount = 1;
                    mLastCalSumPoint = 0;
                }
                mEcgWaveDrawData.clear();
            }
            // Sends points in batches of more than mViewRefreshSize, then starts a new batch.
            if (mRealDrawList.size() > mViewRefreshSize) {
                mRealDrawWave.drawToView(mRealDrawList);
                mRealDrawList.clear();
            }
        }

        // AF, Arrhymia
        Log.i("draw", "检测异常");
        int oneSecond = 0;
        // True once per 128 samples, one second of data. When not sampling, the counter restarts
        // there.
        if (mTotalDataCount % mSampleRate == oneSecond) {// 每秒钟更新一次数据
            if (isSampling) {
                // run() is called rather than start(), so the time update executes on the draw
                // thread before the arrhythmia check.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: 1280 samples while sampling plus 100 device seconds gives 1280
                        // / 128 + 100 = 110 s.
                        mSampleTimeForShow = mDataCount / mSampleRate + mSampleTimeOfDevice;
                        mConnectCallBack.recordTime(mSampleTimeForShow);
                    }
                }).run();
                // The && stops getArrhymiaInfo from running unless detection is enabled, which is
                // also when mArrhymiaResult has been created.
                if (isAbnormalEnable && RTECG.getArrhymiaInfo(mArrhymiaResult)) {
                    //告诉异常检测的handler
                    mHandler.sendEmptyMessage(3);
                    mTotalDataCount = oneSecond;
                }
            } else {
                mTotalDataCount = oneSecond;
            }
        }
        // Keeps a rolling window of the latest samples, trimmed below to mPieceLen.
        mPieceData.add(shortData);
        int sizePiece = mPieceData.size();
        if (isSampling) {
            mInterval++;
            //达到保存片段频率,片段不为空
            if (isPieceProgressing && sizePiece % mPieceLen == 0) {
                Log.i("draw", "保存异常片段");
                short[] pieceSamples = MathUtil.convList2Arr(mPieceData);
                //保存片段
                AbNormalECGPiece abNormalPiece = new AbNormalECGPiece(null,
                        mDeviceAddress, mUserFlag, mAbNormalCode, "", new Date());
                // The piece is stored with the device address, user flag, abnormal column and the
                // current time.
                mSampleAssist.savePiece(abNormalPiece, pieceSamples);
                isPieceProgressing = false;
            }
        }
        //移除第一条使列表容积不超mPieceLen
        if (sizePiece == mPieceLen) {
            int mHead = 0;
            mPieceData.remove(mHead);
        }
    }

}
