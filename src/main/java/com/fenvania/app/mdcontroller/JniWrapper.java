/*
 * Bridges a native library and the Android app: the library loads when the class initializes,
 * setInitPath hands the class name to native code, and the NDKSend methods turn int arrays into
 * broadcast Intents whose action is that stored name. Shared static fields hold the name and the
 * Context, so setInitPath must run before any NDKSend method, and listeners tell message kinds
 * apart by the "name" extra.
 */
package com.fenvania.app.mdcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class JniWrapper extends Activity {
    static {
        System.loadLibrary("JniWrapper");
    }
    /**
     * Stays empty until setInitPath runs; it then doubles as the broadcast action.
     */
    public static String path = "";
    public static Context mycontext;
    public static BluetoothGattCharacteristic characteristic2;
    public static int rawstring;//全域變數
    BluetoothLeService MDToolCallback;
    Intent intent;
    public static BluetoothLeService mBluetoothLeService;

    public void setInitPath(Context context) {
        path = getClass().getName();
        JniWrapper.initPath(path);
        Log.d("debugtag", "initPath=" + path);
        Log.d("debugtag", "context=" + context);
        mycontext = context;
    }

    public static String reset(){
        String s=resetJni();
        return s;
    }//end method

    public static native String initPath(String name);
    public static native String BLEToNDK(int b[]);
    public static native String BLEToNDK1(int b[]);
    public static native String resetJni();

    public static native int[] NDKToBLE();

    /**
     * Expects at least one element, since b[0] is read before the try block; the logged text joins
     * every element with commas.
     */
    public void NDKSendData(int b[]) {
        String str = b[0] + "";
        for (int i = 1; i < b.length; i++) {
            str = str + "," + b[i];
        }
        Log.e("JniWrapper", "NDKSendData=" + str);
        Log.e("debugtag", "NDKSendData=" + str);
        // Index 0 of the 20-byte buffer stays zero and b[i] lands at index i, so b may hold at
        // most 20 values; each cast keeps the low 8 bits, so 200 becomes -56.
        byte[] tmp = new byte[20];
        for (int i = 1; i < b.length; i++) {
            tmp[i] = (byte) b[i];
        }
        try {
            Intent intend = new Intent();
            intend.setAction(path);
            intend.putExtra("name", "send");
            intend.putExtra("data", tmp);
            // If mycontext is still null the resulting exception is caught below and only logged,
            // so nothing is sent.
            mycontext.sendBroadcast(intend);
        } catch (Exception e) {
            Log.e("JniWrapper", "error=" + e.getMessage());
        }
    }
    public void NDKSendHeader(int b[]) {
        String str = b[0] + "";
        for (int i = 1; i < b.length; i++) {
            str = str + "," + b[i];
        }
        Log.e("JniWrapper", "NDKSendHeader=" + str);
        Log.e("debugtag", "NDKSendHeader=" + str);
        byte[] tmp = new byte[272];
        for (int i = 1; i < b.length; i++) {
            tmp[i] = (byte) b[i];
        }
        try {
            Intent intend = new Intent();
            intend.setAction(path);
            intend.putExtra("name", "addHeader" );
            intend.putExtra("no", b[0]);
            // The whole int array travels unconverted, with its first value also sent as "no".
            intend.putExtra("header", b);
            intend.putExtra("x", 0);
            // Reading b[8] needs at least nine values; a shorter array throws inside the try, so
            // the broadcast is skipped and the error logged.
            intend.putExtra("y", b[8]);
            mycontext.sendBroadcast(intend);
        } catch (Exception e) {
            Log.e("JniWrapper", "error=" + e.getMessage());
        }
    }

    public void NDKSendMeasureHR(int b[]) {
        String str = b[0] + "";
        for (int i = 1; i < b.length; i++) {
            str = str + "," + b[i];
        }
        Log.e("JniWrapper", "NDKSendMeasureHR=" + str);
        try {

            Intent intend = new Intent();
            intend.setAction(path);
            intend.putExtra("name", "Measure");
            intend.putExtra("data", b);
            mycontext.sendBroadcast(intend);
        } catch (Exception e) {
            Log.e("JniWrapper", "error=" + e.getMessage());
        }
    }
    public void NDKSendMeasureHeader(int b[]) {
        String str = b[0] + "";
        for (int i = 1; i < b.length; i++) {
            str = str + "," + b[i];
        }
        Log.e("JniWrapper", "NDKSendMeasureHeader=" + str);
        try {

            Intent intend = new Intent();
            intend.setAction(path);
            intend.putExtra("name", "MeasureHeader");
            intend.putExtra("data", b);
            mycontext.sendBroadcast(intend);
        } catch (Exception e) {
            Log.e("JniWrapper", "error=" + e.getMessage());
        }
    }

    public void NDKSendRaw(int b[]) {
    }

}//end class
