/*
 * Shows live readings for one family member over the shared TCPClient singleton. initData
 * registers the listener, arms a 3 s connect timeout and connects; connected() clears that timeout
 * and sends the uid request built in pidDingyue. received() decodes the varint header of each
 * frame, keeps a 30 s no-data timer on TCPTongxinHandler and passes data frames to chuliData,
 * which verifies a checksum and writes the fields into the TextViews on the UI thread. Both
 * timeouts end in a dialog that either retries or closes the screen, and onDestroy sends the
 * cancel frame, disconnects and drops both handlers.
 */
package com.solvanex.patient.activity.mcenter;

import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.tcp.CheckSum;
import com.solvanex.patient.tcp.DataUtil;
import com.solvanex.patient.tcp.TCPClient;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.MyDialog;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import io.netty.channel.Channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 多参远程监护
 */

public class MyFamilyJianHuActivity extends BaseActivity {

    private ImageView barLeftImage;
    private TextView title;
    private TextView spo2Text, pluseText, tempText, sdText, headsleepText, breathText, heartText, chestsleep;
    /**
     * Id of the watched family member, taken from the "uid" extra; pidDingyue parses it as an int
     * each time it sends.
     */
    private String uid;

    /**
     * Both handlers are built while the activity is constructed on the main thread, so their
     * delayed runnables run on the main looper. This one carries only the connect timeout, so
     * connected() can clear it without touching the data timer.
     */
    private Handler TCPConnectHandler = new Handler();
    /**
     * Carries only the 30 s no-data timeout armed in received(); onDestroy clears it and sets it
     * to null.
     */
    private Handler TCPTongxinHandler = new Handler();

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_myfamily_realtimedata);
    }

    @Override
    public void findIDs() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("多参远程监护");
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        spo2Text = (TextView) findViewById(R.id.tv_spo2);
        pluseText = (TextView) findViewById(R.id.tv_pluse);
        tempText = (TextView) findViewById(R.id.tv_TEMP);
        sdText = (TextView) findViewById(R.id.tv_SD);
        headsleepText = (TextView) findViewById(R.id.tv_headsleep);
        breathText = (TextView) findViewById(R.id.tv_breath);
        heartText = (TextView) findViewById(R.id.tv_heart);
        chestsleep = (TextView) findViewById(R.id.tv_chestsleep);
    }

    @Override
    public void initData() {
        uid = getIntent().getStringExtra("uid");
        // The connect result is only observed through the listener. If connected() is not called
        // within 3 s, the timeout dialog offers a retry. connected() removes that pending timeout.
        // The listener and the timeout come first: a quick connection reports to this screen, not an
        // earlier one, and finds the timeout there to remove.
        TCPClient.getInsance().setTcpClentListener(tcpClientListener);
        TCPConnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TCPConnectTimeOutDialog();
            }
        }, 3000);
        TCPClient.getInsance().connect("203.0.113.10", 7410);
    }

    /**
     * Asks whether to reconnect when connected() did not arrive in time. Confirming re-arms the 3
     * s timeout before calling connect again, in the same order as initData, so a failed retry
     * brings this dialog back. Cancelling closes the screen.
     */
    private void TCPConnectTimeOutDialog() {
        MyDialog.Builder builder = new MyDialog.Builder(MyFamilyJianHuActivity.this);
        builder.setMessage("是否尝试重新连接?");
        builder.setTitle("服务器连接异常");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TCPConnectHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TCPConnectTimeOutDialog();

                    }
                }, 3000);
                TCPClient.getInsance().connect("203.0.113.10", 7410);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        // A delayed timeout can fire while the screen is closing; in that case no dialog is
        // attached to it.
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Takes its title from received() when the device reports offline or goes quiet for 30 s.
     * Confirming only resends the pidDingyue request over the existing connection and does not
     * reconnect; cancelling closes the screen.
     */
    private void TCPTongXinTimeOutDialog(String msg) {
        MyDialog.Builder builder = new MyDialog.Builder(MyFamilyJianHuActivity.this);
        builder.setMessage("是否尝试重新连接?");
        builder.setTitle(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pidDingyue();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Callbacks from TCPClient. Only connected and received act here; the disconnect and send
     * notifications are ignored.
     */
    private TCPClient.TcpClientListener tcpClientListener = new TCPClient.TcpClientListener() {
        @Override
        public void connected(final Channel channel) {
            // Passing null removes every pending runnable on this handler, which is the connect
            // timeout, before the first request goes out.
            TCPConnectHandler.removeCallbacksAndMessages(null);
            pidDingyue();
        }

        @Override
        public void disConnected(final String msg) {

        }

        @Override
        public void send(byte[] data) {


        }

        // Each frame starts with two unsigned varints, read as status and bytesLen. Status 14 with
        // 0 blanks the readings and reports the device offline. Status 14 with 1 arms the 30 s
        // timer. Any other pair is treated as a data frame whose remaining bytes go to chuliData.
        @Override
        public void received(final byte[] receiveData) {
            try {
                CodedInputStream codedInputStream = CodedInputStream.newInstance(new ByteArrayInputStream(receiveData));
                final int status = codedInputStream.readUInt32();
                final int bytesLen = codedInputStream.readUInt32();
                Log.e("Jianhu", "received: cmd" + status + "\n" + "value" + bytesLen);
                // Example: the bytes 0x0E 0x00 decode to status 14 and bytesLen 0 and take this
                // branch.
                if (status == 14 && bytesLen == 0) {
                    // Views and dialogs may only be touched on the main thread, so the reset goes
                    // through runOnUiThread whichever thread delivers received().
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spo2Text.setText("--");
                            pluseText.setText("--");
                            tempText.setText("--");
                            sdText.setText("--");
                            headsleepText.setText("--");
                            breathText.setText("--");
                            heartText.setText("--");
                            chestsleep.setText("--");
                            TCPTongXinTimeOutDialog("该用户设备不在线");
                        }
                    });
                } else if (status == 14 && bytesLen == 1) {
                    // Arms the 30 s dialog; a data frame arriving within that time removes it in
                    // the branch below.
                    TCPTongxinHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TCPTongXinTimeOutDialog("该用户设备异常掉线");
                                }
                            });
                        }
                    }, 30000);
                } else {
                    // Removing and then posting again pushes the deadline out. With data frames at
                    // 0 s and 20 s the dialog is due at 50 s, so it appears only after a 30 s gap
                    // with no data frame.
                    TCPTongxinHandler.removeCallbacksAndMessages(null);
                    TCPTongxinHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TCPTongXinTimeOutDialog("该用户设备异常掉线");
                                }
                            });
                        }
                    }, 30000);
                    // The stream is already past the two header varints, so chuliData continues
                    // from the payload.
                    chuliData(codedInputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * After the header, a data frame holds a length-prefixed byte string followed by a zigzag
     * signed varint that carries the checksum. Inside the byte string, one byte selects the
     * layout, four bytes go to DataUtil.byteArrayToInt, and the fields follow in the order read
     * below.
     */
    private void chuliData(CodedInputStream codedInputStream) throws IOException {
        // Both reads happen here rather than inside the UI runnable because the stream must be
        // consumed in order. Any IOException propagates to the catch in received().
        final byte[] data = codedInputStream.readBytes().toByteArray();
        final int checkCode = CheckSum.checkSum(data);
        final int codeSum = codedInputStream.readSInt32();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Frames whose CheckSum.checkSum result differs from the sent value are dropped
                // silently, and the previous values stay on screen.
                if (checkCode == codeSum) {
                    ByteArrayInputStream ldiis2 = new ByteArrayInputStream(data);
                    // ByteArrayInputStream.read returns each byte as 0-255, so every single-byte
                    // field below is unsigned. The reads must stay in this order to line up with
                    // the layout.
                    int type = ldiis2.read();
                    byte[] dl2 = new byte[4];
                    ldiis2.read(dl2, 0, 4);
                    int datalength = DataUtil.byteArrayToInt(dl2);
                    switch (type) {
                        case 100:
                            String dataStr = "";
                            int spo22 = ldiis2.read();
                            int pluse = ldiis2.read();
                            dataStr = "设备类型:CMS50S\n数据长度:" + datalength + "\n" + "SPO2:" + spo22 + "; PR:" + pluse;
                            break;
                        case 101:
                            String datastr = "设备类型:飞利浦" + "\n" + "数据长度:" + datalength + "\n" + "SPO2:" + ldiis2.read() + "; PR:" + ldiis2.read();
                            break;
                        // Layout 201 is read in this byte order: SpO2, pulse, a 2-byte value
                        // joined by DataUtil.pinJie2ByteToInt, posture, a byte kept in sport,
                        // temperature, then speed. Only SpO2, pulse, temperature, speed and
                        // posture reach the views.
                        case 201:
                            int spo22_1 = ldiis2.read();
                            int pluse22_1 = ldiis2.read();
                            byte[] b3_1 = new byte[2];
                            ldiis2.read(b3_1, 0, 2);

                            int chaoshengdata = DataUtil.pinJie2ByteToInt(b3_1[0], b3_1[1]);//超声数据

                            int shentiziti = ldiis2.read();//身体姿态
                            int sport = ldiis2.read();
                            float tiwen = ldiis2.read();

                            int sudu = ldiis2.read();

                            spo2Text.setText(spo22_1 + "");
                            pluseText.setText(pluse22_1 + "");
                            // The temperature byte is offset by 200 and divided by 10. A raw 165
                            // shows as (165+200)/10 = 36.5 after StringUtils.FloatSaveONE, so the
                            // byte range 0-255 covers 20.0 to 45.5.
                            tempText.setText(StringUtils.FloatSaveONE((tiwen + 200) / 10.0f) + "摄氏度");
                            sdText.setText(sudu + "");

                            // Posture values outside 1-5 match no case and leave the previous text
                            // in place.
                            switch (shentiziti) {
//                                1   非睡眠状态(离床)
//                                2   俯卧
//                                3   左侧卧
//                                4   仰卧
//                                5   右侧卧
                                case 1:
                                    headsleepText.setText("非睡眠状态(离床)");
                                    break;
                                case 2:
                                    headsleepText.setText("俯卧");
                                    break;
                                case 3:
                                    headsleepText.setText("左侧卧");
                                    break;
                                case 4:
                                    headsleepText.setText("仰卧");
                                    break;
                                case 5:
                                    headsleepText.setText("右侧卧");
                                    break;
                            }
                            break;
                        // For layout 203 the first byte goes to heartText and the second to
                        // breathText, then a 2-byte value and a posture byte follow. Views filled
                        // by layout 201 keep their last values.
                        case 203:
                            int heartlu = ldiis2.read();
                            int frespy = ldiis2.read();
                            byte[] b3_11 = new byte[2];
                            ldiis2.read(b3_11, 0, 2);

                            int chaoshengdata3 = DataUtil.pinJie2ByteToInt(b3_11[0], b3_11[1]);//超声数据

                            int shentiziti2 = ldiis2.read();//身体姿态

                            breathText.setText(frespy + "");
                            heartText.setText(heartlu + "");
                            switch (shentiziti2) {
                                case 1:
                                    chestsleep.setText("非睡眠状态(离床)");
                                    break;
                                case 2:
                                    chestsleep.setText("俯卧");
                                    break;
                                case 3:
                                    chestsleep.setText("左侧卧");
                                    break;
                                case 4:
                                    chestsleep.setText("仰卧");
                                    break;
                                case 5:
                                    chestsleep.setText("右侧卧");
                                    break;
                            }

                            break;
                    }
                }
            }
        });
    }

    /**
     * Sends a frame of two unsigned varints: 200, then the uid as an int. It runs after every
     * connect and on each retry from the offline dialog. Integer.parseInt throws
     * NumberFormatException if the uid extra is missing or is not a decimal integer.
     */
    public void pidDingyue() {
        int uid1 = Integer.parseInt(uid);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CodedOutputStream codedOutputStream = CodedOutputStream.newInstance(outputStream);
        try {
            codedOutputStream.writeUInt32NoTag(200);
            codedOutputStream.writeUInt32NoTag(uid1);
            // CodedOutputStream buffers internally; without flush the ByteArrayOutputStream could
            // still be empty when toByteArray reads it.
            codedOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        TCPClient.getInsance().send(outputStream.toByteArray());
    }

    /**
     * Sends the single varint 202 with no uid; onDestroy calls it before the connection is closed.
     */
    public void cancelDingyue() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CodedOutputStream codedOutputStream = CodedOutputStream.newInstance(outputStream);
        try {
            codedOutputStream.writeUInt32NoTag(202);
            codedOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        TCPClient.getInsance().send(outputStream.toByteArray());
    }

    @Override
    public void setListener() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs before disConnect, while the client is still connected.
        cancelDingyue();
        TCPClient.getInsance().disConnect();
        // Clearing callbacks stops pending timeouts from opening dialogs once the screen is gone.
        if (TCPTongxinHandler != null) {
            TCPTongxinHandler.removeCallbacksAndMessages(null);
            TCPTongxinHandler = null;
        }
        if (TCPConnectHandler != null) {
            TCPConnectHandler.removeCallbacksAndMessages(null);
            TCPConnectHandler = null;
        }

    }

    @Override
    public void onClick(View v) {
    }
}
