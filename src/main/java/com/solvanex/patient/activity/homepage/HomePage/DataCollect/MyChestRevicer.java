/*
 * Listens for Bluetooth LE broadcasts about the chest strap, runs a chained command exchange with
 * it and reassembles the records it streams back. onReceive filters by the devicetype extra and
 * routes GATT events; data packets go to on2DataReceived, which prepends leftover bytes,
 * classifies the packet by byte 3 and usually answers by sending the next command through
 * DeviceDetail4DuoCanActivity. After service discovery the chain runs battery, device time,
 * hardware version, record count and record status, whose reply notifies MyChestStateListener.
 * Record packets are cut into 11-byte items, and when the item count reaches the expected total
 * the result goes to DataCallBack.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4DuoCanActivity.CmdCode;
import com.solvanex.patient.data.DuoCanBaseDeviceCommond;
import com.solvanex.patient.data.DuoCanData;
import com.solvanex.patient.data.NewDeviceDuoCanAllData;
import com.solvanex.patient.data.NewDeviceDuoCanIChestData;
import com.solvanex.patient.utils.DateUtils;

import java.text.ParseException;

public class MyChestRevicer extends BroadcastReceiver {
    private Context context;

    private DataCallBack mDataCallBack;

    public MyChestStateListener MyChestStateListener;
    private String device;  //设备类型 用户判断是胸带
    //胸带
    private byte[] alldata = new byte[11];
    /**
     * Bytes left over after the last record packet, always shorter than one 11-byte item;
     * on2DataReceived prepends them to the next packet, and a disconnect or a finished transfer
     * empties it.
     */
    private byte[] backdata = new byte[0];

    private String connectstautes;
    private int recordstautes;  //胸带记录状态
    private String battery;
    /**
     * Total number of records the strap reports, set from the record-count reply and zeroed after
     * a successful delete; a transfer is complete when the item count equals it.
     */
    private int datacount;
    private String devicetime;
    private String deviceversion;
    private String starttime;
    private NewDeviceDuoCanAllData newDeviceDuoCanAllData = new NewDeviceDuoCanAllData();
    /**
     * One item-data object reused for a whole transfer: cleared on each start-time reply, filled
     * item by item and then handed to DataCallBack as the same instance.
     */
    private NewDeviceDuoCanIChestData duoCanItemData = new NewDeviceDuoCanIChestData();
    /**
     * Chooses what follows a successful delete: 0 restarts recording through sendCMD, 1 does
     * nothing more, and any other value restarts it through send2CMD.
     */
    public int deletedataytpe = 0;

    /**
     * 胸带连接次数
     */
    public int chestconnecttimes = 0;
    /**
     * 胸带连接状态 0 未连接 1 已连接
     */
    public int count = 0;
    private int datasize = 0;

    /**
     * Static, so the last classified response type is shared by every instance; GetReciveDataType
     * overwrites it on each packet.
     */
    public static DeviceDetail4DuoCanActivity.CmdCode cmdTag;
    public DuoCanData duoCanData;
    //====================================COMMON METHOD================================================
    public MyChestRevicer(DataCallBack callback) {
        mDataCallBack = callback;
    }

    public MyChestRevicer(DataCallBack callBack, MyChestStateListener myChestStateListener) {
        mDataCallBack = callBack;
        MyChestStateListener = myChestStateListener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        final String action = intent.getAction();
        device = intent.getStringExtra("devicetype");
        // Comparing from the literal side means a missing devicetype extra is ignored like any
        // other non-chest type.
        if (!"chest".equals(device)) {
            return;
        }
        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            // 连接成功后等待服务发现
        } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            // Disconnect resets the state flags and drops partial record bytes, so a new
            // connection does not splice stale bytes onto its first packet.
            connectstautes = "false";
            count = 0;
            backdata = new byte[0];
            if (MyChestStateListener != null) MyChestStateListener.getDeviceInfo(true);
        } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            DeviceDetail4DuoCanActivity.m2BluetoothLeService.requestMtu(235);
            connectstautes = "true";
            count = 1;
            // The first commands are posted on a Handler bound to the calling thread's looper and
            // go out two seconds after discovery; the battery reply then drives the rest of the
            // chain.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.GetBattery(), CmdCode.GETBATTERY);
                    DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.SetDeviceTime(), CmdCode.SETDEVICETIME);
                }
            }, 2000);

        } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            chestconnecttimes = 1;
            device = intent.getStringExtra("devicetype");
            String uuid = intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID_CHAR");
            byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RAW");
            if(data != null){
                on2DataReceived(data, data.length);
            }
        }
    }

    private void on2DataReceived(byte[] data, int length) {
        // Packets of three bytes or fewer are dropped, which guarantees that index 3, the response
        // type byte, exists in the merged buffer.
        if (data == null || data.length <= 3) return;
        // 拼接上次未处理完的剩余数据
        byte[] mainbytedata;
        // Example: with 5 leftover bytes and a 20-byte packet, mainbytedata is 25 bytes with the
        // leftovers first.
        if (backdata.length == 0) {
            mainbytedata = new byte[data.length];
            System.arraycopy(data, 0, mainbytedata, 0, data.length);
        } else {
            mainbytedata = new byte[backdata.length + data.length];
            System.arraycopy(backdata, 0, mainbytedata, 0, backdata.length);
            System.arraycopy(data, 0, mainbytedata, backdata.length, data.length);
        }
        // Only the GETRECORD case parses the merged buffer; the other cases read their fields from
        // the new packet alone.
        DeviceDetail4DuoCanActivity.CmdCode type = GetReciveDataType(mainbytedata);
        switch (type) {
            case GETDEVICENAME:
                //获取设备型号
                break;
            case GETDEVICETYPE:
                //获取设备类型
                DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.GetBattery(), CmdCode.GETBATTERY);
                break;
            case GETDEVICETIME:
                //获取设备时间
                devicetime = DuoCanBaseDeviceCommond.ReadSYStime(data);
                DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.GetHardVersion(), CmdCode.GETHARDVERSION);
                break;
            case GETHARDVERSION:
                deviceversion = DuoCanBaseDeviceCommond.ReadDeciveName(data);
                DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.GetRecordAllCount(), CmdCode.GetRecordAllCount);
                break;
            case GETRECORDSTATUES:
                // Byte 4 is stored as a signed byte widened to int, so values above 0x7F become
                // negative.
                recordstautes = data[4];
                if (MyChestStateListener != null) MyChestStateListener.getDeviceInfo(true);
                break;
            case GETBATTERY:
                //获取电池电量
                battery = data[4] + "";
                DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.GetDeviceTime(), CmdCode.GETDEVICETIME);
                break;
            case DELETERECORDDATA:
                //获取删除状态
                if (data[4] == 0) {
                    datacount = 0;
                    if (deletedataytpe == 0) {
                        DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.StartRecord(), CmdCode.STARTRECORD);
                        // Three seconds after the start command, record status is queried; its
                        // reply notifies the listener.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.GetRecordStatues(), CmdCode.GETRECORDSTATUES);
                            }
                        }, 3000);
                    } else if (deletedataytpe == 1) {

                    } else {
                        DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.StartRecord(), CmdCode.STARTRECORD);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.GetRecordStatues(), CmdCode.GETRECORDSTATUES);
                            }
                        }, 3000);
                    }

                }
                break;
            case GETSTARTTIME:
                starttime = DuoCanBaseDeviceCommond.StartTime(data);
                // Clearing here makes each start-time reply begin a fresh transfer before
                // GetRecord is sent.
                duoCanItemData.Clear();
                DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.GetRecord(), CmdCode.GETRECORD);
                Log.w("duocancheststarttime", System.currentTimeMillis() + "");
                break;
            case GetRecordAllCount:
                // Bytes 4 to 6 form a big-endian 24-bit count, e.g. 0x00 0x01 0x2C gives 256 + 44
                // = 300.
                datacount = (((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 8) + (data[6] & 0xFF));
                DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.GetRecordStatues(), CmdCode.GETRECORDSTATUES);
                break;
            case GETRECORD:
                data = mainbytedata;
                int mainbytedatalength = data.length;
                int startposition = 0;
                // 每条记录 11 字节，剩余不足部分留到下次拼接
                while (mainbytedatalength >= 11) {
                    duoCanItemData.FromByteArray(data, startposition);
                    startposition += 11;
                    mainbytedatalength = mainbytedatalength - 11;
                    if (MyChestStateListener != null) MyChestStateListener.on2ReceiveData(duoCanItemData.count, datacount);
                }
                backdata = new byte[mainbytedatalength];
                System.arraycopy(data, startposition, backdata, 0, mainbytedatalength);
                if (duoCanItemData.count == datacount) {
                    duoCanItemData.DeviceVersion = deviceversion;
                    Log.w("duocanchestdata", duoCanItemData.count+"" + System.currentTimeMillis());
                    try {
                        // The stamp is divided by 1000 before storing; on a ParseException
                        // start_time keeps its previous value.
                        duoCanItemData.start_time = DateUtils.dateToStampbyxiegang(starttime) / 1000;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    duoCanItemData.DeviceVersion = deviceversion;
                    NewDeviceDuoCanIChestData filldata = duoCanItemData;
                    backdata = new byte[0];
                    mDataCallBack.onDataChanged(filldata);
                }
                break;
        }
    }

    /**
     * Maps byte 3 of a packet to a command code; an unlisted byte yields NOTHING, and neither
     * NOTHING nor JIANHUCANSHUON is handled by on2DataReceived.
     */
    public CmdCode GetReciveDataType(byte[] data) {
        cmdTag = CmdCode.NOTHING;
        switch (data[3]) {
            case (byte) 0x00:
                cmdTag = CmdCode.GETSTARTTIME;
                break;
            //删除记录返回
            case (byte) 0x30:
                cmdTag = CmdCode.DELETERECORDDATA;
                break;
            case (byte) 0x0E:
                cmdTag = CmdCode.JIANHUCANSHUON;
                break;
            case (byte) 0xE1:
                cmdTag = CmdCode.GETHARDVERSION;
                break;
            case (byte) 0x13:
                cmdTag = CmdCode.GETRECORDSTATUES;
                break;
            case (byte) 0x0F:
                cmdTag = CmdCode.GETRECORD;
                break;
            //获取电量
            case (byte) 0x10:
                cmdTag = CmdCode.GETBATTERY;
                break;
            //获取设备类型
            case (byte) 0xE3:
                cmdTag = CmdCode.GETDEVICETYPE;
                break;
            case (byte) 0x11:
                cmdTag = CmdCode.GETDEVICETIME;
                break;
            case (byte) 0x15:
                cmdTag = CmdCode.GetRecordAllCount;
                break;
            case (byte) 0x17:
                cmdTag = CmdCode.GETDEVICENAME;
                break;
        }
        return cmdTag;
    }

    public int GetDataCount() {
        return datacount;
    }

    public int GetRecordStautes() {
        return recordstautes;
    }

    public String GetBattery() {
        return battery;
    }

    public String GetDeviceTime() {
        return devicetime;
    }

    /**
     * Returns "true" after service discovery, "false" after a disconnect, and null before either
     * event.
     */
    public String GetDeviceConnectStautes() {
        return connectstautes;
    }

//====================================INNER CLASS/INTERFACE==============================================

    public interface DataCallBack {
        void onDataChanged(NewDeviceDuoCanIChestData data);


    }

    /**
     * Callbacks for connection state and per-item progress; on2ReceiveData gets the current item
     * count and the expected total.
     */
    public interface MyChestStateListener {
        void getDeviceInfo(boolean isconnected);

        void on2ReceiveData(int cutttimes, int datacount);
    }
}
