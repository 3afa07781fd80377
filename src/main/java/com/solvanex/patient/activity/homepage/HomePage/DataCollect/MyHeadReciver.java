/*
 * Receives Bluetooth LE broadcasts whose "devicetype" extra is "head" and runs a chain of commands
 * against that device. After services are discovered it asks for battery and sets the time, and
 * each reply handled in onDataReceived sends the next command: device time, hardware version,
 * record count, then record status. GetReciveDataType classifies every reply by its byte 3. Record
 * replies are cut into 14-byte items gathered in duoCanItemData, with partial tails carried in
 * backdata across packets. The DataCallBack fires once the item count reaches the count the device
 * reported, and progress goes to the optional StateListener.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import static com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4DuoCanActivity.mBluetoothLeService;
import static com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4DuoCanActivity.send2CMD;
import static com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4DuoCanActivity.sendCMD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.solvanex.patient.activity.homepage.HomePage.DataCollect.DeviceDetail4DuoCanActivity.CmdCode;
import com.solvanex.patient.data.DuoCanBaseDeviceCommond;
import com.solvanex.patient.data.NewDeviceDuoCanHeadData;
import com.solvanex.patient.utils.DateUtils;

import java.text.ParseException;

public   class MyHeadReciver extends BroadcastReceiver {

    public StateListener mStateListener;
    private DataCallBack mDataCallBack;
    private  NewDeviceDuoCanHeadData duoCanItemData=new NewDeviceDuoCanHeadData();//设备json数据格式
    /**
     * Static, so it is shared by every instance; it holds the last classified command, which
     * GetReciveDataType returns again when a reply's type byte is not recognised.
     */
    public static  DeviceDetail4DuoCanActivity.CmdCode cmdTag;//接受到的不同命令
    private Context context;
    private  int datasize=0;
    private  byte[] alldata=new byte[14];
    /**
     * Bytes left after the last whole 14-byte record, prepended to the next packet; it is emptied
     * on disconnect and when a transfer completes.
     */
    private  byte[] backdata=new byte[0];
    /**
     * Set from the record-count reply and zeroed by a successful delete reply; GETRECORD compares
     * it with duoCanItemData.count to detect the end of a transfer.
     */
    private int datacount;//新数据总数
    private int recordstautes;//数据状态
    private String connectstautes;//连接状态
    /**
     * Decides what a delete reply or a record status of 2 triggers next.
     */
    public  int typeupload=0;//0对应上传，1对应训练，2对应数据收集
    /**
     * Decides what a record status of 1 triggers.
     */
    public  int recorddataytpe=0;//0对应没有采集过数据，1对应有，2对应总数为0
    public  int connecttimes=0;
    public  int count=0;
    /**
     * When 1, the listener gets getDeviceInfo(true) after a status reply, otherwise false.
     */
    public  int reconnect=0;
    private String  battery;
    private String  devicetime;
    private String starttime;
    private  String  deviceversion;
    private String  device;

    public interface StateListener{
        /**
         * Called on disconnect and after every record-status reply.
         */
        void getDeviceInfo(boolean state);

        /**
         * Called once per parsed record with the running item count and the total from the
         * record-count reply.
         */
        void onReceiveData(int count, int total);
    }

    public interface DataCallBack{
        void onDataChanged(NewDeviceDuoCanHeadData duoCanItemData);
    }

    /**
     * Without a listener every state callback is skipped, since each use of mStateListener checks
     * for null.
     */
    public MyHeadReciver(DataCallBack dataCallBack){
        this.mDataCallBack = dataCallBack;
    }

    public MyHeadReciver(DataCallBack dataCallBack, StateListener listener){
        this.mDataCallBack = dataCallBack;
        this.mStateListener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
            this.context=context;
            String action = intent.getAction();
            device=intent.getStringExtra("devicetype");
        // Broadcasts tagged with any other device type are ignored entirely, including
        // disconnects.
        if("head".equals(device)) {
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Disconnect resets the link state and drops any partial record bytes so they are
                // not joined to data from a later connection.
                count=0;
                connectstautes = "false";
                backdata = new byte[0];
                if(mStateListener!=null) {
                    mStateListener.getDeviceInfo(true);
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                count=1;
                mBluetoothLeService.requestMtu(235);
                connectstautes = "true";
                // The battery and set-time commands go out 1000 ms later on a Handler bound to the
                // looper of the thread running onReceive.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCMD(DuoCanBaseDeviceCommond.GetBattery(), CmdCode.GETBATTERY);
                        sendCMD(DuoCanBaseDeviceCommond.SetDeviceTime(), CmdCode.SETDEVICETIME);
                    }
                }, 1000);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                connecttimes=1;
                intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID_CHAR");
                // Only the raw byte extra is used; the characteristic UUID read above is
                // discarded.
                byte[] c = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RAW");
                if (c != null) {
                    onDataReceived(c, c.length);
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
            }

        }

    }



    /*
     * 接收到数据数据
     * */
    public void onDataReceived(byte[] inBuffer, int size) {
        // Packets of 3 bytes or fewer are dropped, because the type sits at index 3 and payload
        // fields start at index 4.
        if(inBuffer!=null&&inBuffer.length>3) {
            // Joins any leftover record bytes with the new packet into mtest, which is used for
            // classification and record parsing.
            int allsize = backdata.length + inBuffer.length;
            byte[] mtest =new byte[allsize];
            if(backdata.length!=0) {
                System.arraycopy(backdata, 0, mtest, 0, backdata.length);
                System.arraycopy(inBuffer, 0, mtest, backdata.length, inBuffer.length);
            }else {
                mtest = new byte[inBuffer.length];
                System.arraycopy(inBuffer, 0, mtest, 0, inBuffer.length);
            }
            switch (GetReciveDataType(mtest)) {

                // Single-reply cases read their fields from inBuffer, the current packet alone,
                // and each one sends the next query in the chain.
                case GETBATTERY:
                    battery=""+inBuffer[4];

                    sendCMD(DuoCanBaseDeviceCommond.GetDeviceTime(), CmdCode.GETDEVICETIME);
                    break;
                case GETDEVICETIME:
                    devicetime=DuoCanBaseDeviceCommond.ReadSYStime(inBuffer);
                    sendCMD(DuoCanBaseDeviceCommond.GetHardVersion(), CmdCode.GETHARDVERSION);
                    break;
                case GETDEVICETYPE:

                    sendCMD(DuoCanBaseDeviceCommond.GetBattery(),CmdCode.GETBATTERY);
                    break;
                case GETHARDVERSION:
                    deviceversion=DuoCanBaseDeviceCommond.ReadDeciveName(inBuffer);
                    sendCMD(DuoCanBaseDeviceCommond.GetRecordAllCount(),CmdCode.GetRecordAllCount);
                    break;
                case GetRecordAllCount:
                    // Reads a 24-bit big-endian count from bytes 4 to 6; for example 0x00 0x01
                    // 0x2C gives 256 + 44 = 300.
                    datacount=((inBuffer[4] & 0xFF )<<16)+((inBuffer[5] & 0xFF )<<8)+(inBuffer[6] & 0xFF );
                    sendCMD(DuoCanBaseDeviceCommond.GetRecordStatues(),CmdCode.GETRECORDSTATUES);
                    break;
                case GETRECORDSTATUES:
                    recordstautes=inBuffer[4];
                    // For status 1, recorddataytpe 2 only notifies the listener, and any other
                    // non-zero value starts a recording and re-queries the status after 3000 ms.
                    if(recordstautes==1){
                         if(recorddataytpe==2){
                             if(mStateListener!=null) mStateListener.getDeviceInfo(true);
                         }else if(recorddataytpe!=0) {
                             send2CMD(DuoCanBaseDeviceCommond.StartRecord(),CmdCode.STARTRECORD);
                             new Handler().postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     send2CMD(DuoCanBaseDeviceCommond.GetRecordStatues(),CmdCode.GETRECORDSTATUES);
                                 }
                             }, 3000);

                         }
                     }else if(recordstautes==2){
                        // For status 2 with a non-zero typeupload, recording is finished and a
                        // record-count command is sent after 3000 ms.
                        if(typeupload!=0) {
                            send2CMD(DuoCanBaseDeviceCommond.FinishRecord(), CmdCode.FINISHRECORD);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    send2CMD(DuoCanBaseDeviceCommond.GetRecordAllCount(),CmdCode.GETRECORDSTATUES);
                                }
                            }, 3000);
                        }

                }
                    // This runs for every status value, so with status 1 and recorddataytpe 2
                    // getDeviceInfo is called twice.
                    if(mStateListener!=null) {
                        if(reconnect==1) {
                            mStateListener.getDeviceInfo(true);
                        }else {
                            mStateListener.getDeviceInfo(false);
                        }
                    }

                    break;
                case  DELETERECORDDATA:
                    // Only a reply whose byte 4 is zero counts as a successful delete; any other
                    // value leaves datacount and the device alone.
                    if(inBuffer[4]==0){
                        datacount=0;
                        if(typeupload==0) {
                            send2CMD(DuoCanBaseDeviceCommond.DeleteRecordData(),CmdCode.DELETERECORDDATA);
                        }else if(typeupload==2){
                            sendCMD(DuoCanBaseDeviceCommond.StartRecord(),CmdCode.STARTRECORD);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCMD(DuoCanBaseDeviceCommond.GetRecordStatues(),CmdCode.GETRECORDSTATUES);
                                }
                            }, 3000);
                        }else if(typeupload==1){
                        }else {
                            sendCMD(DuoCanBaseDeviceCommond.StartRecord(),CmdCode.STARTRECORD);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendCMD(DuoCanBaseDeviceCommond.GetRecordStatues(),CmdCode.GETRECORDSTATUES);
                                }
                            }, 3000);
                        }

                    }
                    break;
                case STARTRECORD:
                break;
                case GETSTARTTIME:
                    starttime=DuoCanBaseDeviceCommond.StartTime(inBuffer);
                    // The item buffer is cleared before records are requested, so the running
                    // count starts again for each transfer.
                    duoCanItemData.Clear();
                    sendCMD(DuoCanBaseDeviceCommond.GetRecord(), CmdCode.GETRECORD);
                    Log.w("duocanheadstarttime", ""+System.currentTimeMillis());
                break;
                case FINISHRECORD:
                break;
                case GETRECORD:

                        int i=0 ;
                        // Parses whole 14-byte items from the joined buffer; for example, 40 bytes
                        // yield items at offsets 0 and 14, and the last 12 bytes are kept in
                        // backdata.
                        int sizeall=mtest.length;
                    // 每条记录14字节，剩余不足的部分留到下一包拼接
                    while (sizeall >= 14) {
                        duoCanItemData.FromByteArray(mtest,i);
                        i+=14;
                        sizeall-=14;
                        if(mStateListener!=null) mStateListener.onReceiveData(duoCanItemData.count,datacount);
                    }
                        backdata = new byte[sizeall];
                        System.arraycopy(mtest, i, backdata, 0,sizeall);
                    // Completion needs an exact match between the running count and datacount;
                    // until then partial bytes keep carrying over.
                    if(duoCanItemData.count==datacount){
                        Log.w("duocanheaddata", ""+duoCanItemData.count+System.currentTimeMillis());
                        duoCanItemData.DeviceVersion=deviceversion;
                        try {
                            // The parsed start time is divided by 1000 before it is stored; if
                            // parsing throws, start_time keeps its previous value and the callback
                            // still fires.
                            duoCanItemData.start_time= DateUtils.dateToStampbyxiegang(starttime)/1000;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        backdata = new byte[0];
                        mDataCallBack.onDataChanged(duoCanItemData);
                    }

                    break;


                case GETEEGON:
                break;
                case GETEMGON:
                break;
                case  SETADJUSTPARAM:
                break;
                case  JIANHUCANSHUON:
                break;
                case  SETDEVICETIME:
                break;
                case  GETDEVICENAME:
                break;
                default:
                    break;
            }
        }

    }

    /*
     * 获取脑电数据类型
     * */
    public CmdCode GetReciveDataType(byte[] recivebyte) {
        // Only byte 3 decides the type, and buffers of 3 bytes or fewer skip classification.
        if(recivebyte.length>3){

            switch (recivebyte[3]) {
                case 0x22:
                    cmdTag=CmdCode.SETDEVICETIME;
                    break;
                case 0x30:
                    cmdTag=CmdCode.DELETERECORDDATA;
                    break;
                case (byte) 0xe1:
                    cmdTag=CmdCode.GETHARDVERSION;
                    break;
                case (byte) 0x11:
                    cmdTag=CmdCode.GETDEVICETIME;
                    break;
                case (byte) 0x10:
                    cmdTag=CmdCode.GETBATTERY;
                    break;
                case (byte) 0xE3:
                    cmdTag=CmdCode.GETDEVICETYPE;
                    break;
                case 0x17:
                    cmdTag=CmdCode.GETDEVICENAME;
                    break;
                case 0x0D:
                    cmdTag=CmdCode.GETEEGON;
                    break;
                case 0x0E:
                    cmdTag=CmdCode.JIANHUCANSHUON;
                    break;
                case 0x00:
                    cmdTag=CmdCode.GETSTARTTIME;
                    break;
                case 0x0F:
                    cmdTag=CmdCode.GETRECORD;
                    break;
                case (byte)0x13:
                    cmdTag=CmdCode.GETRECORDSTATUES;
                    break;
                case (byte)0x15:
                    cmdTag=CmdCode.GetRecordAllCount;
                    break;
                default:
                    break;
            }
        }
        // An unmatched byte or a short buffer returns the previous cmdTag, which is null before
        // any reply has been classified.
        return cmdTag;
    }


    /**
     * 获取新数据总数
     * @return int
     */
    public int GetDataCount()
    {
        // 0 until a record-count reply arrives, and reset to 0 by a successful delete.
        return datacount;
    }

    /**
     * 获取新数据状态
     * @return int
     */
    public int GetRecordStautes()
    {
        // Holds byte 4 of the last status reply, stored as a signed byte value.
        return recordstautes;
    }

    /**
     * 获取电池电量
     * @return String
     */
    public String GetBattery()
    {
        // The battery byte as decimal text, or null before a battery reply.
        return battery;
    }

    /**
     * 获取设备时间
     * @return String
     */
    public String GetDeviceTime()
    {
        return devicetime;
    }


    /**
     * 获取头环连接状态
     * @return String
     */
    public String GetDeviceConnectStautes()
    {
        // "true" after service discovery, "false" after disconnect, and null before either event.
        return connectstautes;
    }

}
