/*
 * Reads a pulse-oximeter byte protocol from an incoming stream and answers each request through
 * its callback. onDataReceived queues raw bytes, and a ReceiveThread takes one command byte at a
 * time, reads that command's fixed-length payload and dispatches on it, often sending the next
 * command itself. Each public request stores its callback, sends a CommandBuilder command, sets
 * currentStatus and arms a 5-second timeout, which the matching reply cancels. The communicate
 * flow runs state query, set time, connect confirm, data status, data info, header, then PR or
 * SpO2 frames and completeCommunication. The mode fields timeSetState, dataStatusState,
 * connectState and communicateMode decide which branch a shared reply takes.
 */
package com.valberia.cms50s.code.device;

import android.util.Log;

import com.valberia.cms50s.code.base.ValberiaDevice;
import com.valberia.cms50s.code.bean.ResultData;
import com.valberia.cms50s.code.callback.CancelConnectCallback;
import com.valberia.cms50s.code.callback.CommunicateCallback;
import com.valberia.cms50s.code.callback.CommunicateFailCallback;
import com.valberia.cms50s.code.callback.DeleteDataCallback;
import com.valberia.cms50s.code.callback.DeviceStateCallback;
import com.valberia.cms50s.code.callback.GetDeviceBatteryCallback;
import com.valberia.cms50s.code.callback.GetDeviceTimeCallback;
import com.valberia.cms50s.code.callback.GetFirmwareVersionCallback;
import com.valberia.cms50s.code.callback.QueryDataStatusCallback;
import com.valberia.cms50s.code.callback.RealtimeCallback;
import com.valberia.cms50s.code.callback.SetDeviceTimeCallback;
import com.valberia.cms50s.code.tools.CodecUtils;
import com.valberia.cms50s.code.tools.DataParser2;
import com.valberia.cms50s.code.tools.Utils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * CMS50S 设备实现类
 */
public class Cms50sDevice extends ValberiaDevice {

    /**
     * Log tag, used when realtime measurement starts.
     */
    private String tag = "CMS50S";

    /**
     * Set from byte 5 of every -17 reply, masked to 7 bits; in the communicate flow a nonzero
     * value leads to a data info request.
     */
    private int pendingCount = 0; // 待上传数据数量
    /**
     * Packet number passed to dataInfoCommand; zeroed when a communicate transfer starts and after
     * the last SpO2 frame, and incremented after the last PR frame so the next packet is
     * requested.
     */
    private int packetIndex = 0; // 数据包索引
    /**
     * Sample count built from three 7-bit header bytes, decoded only in header mode 0; it sizes
     * the sample arrays and tells the frame handlers when the last frame has arrived.
     */
    private int dataLength = 0; // 数据包中数据长度
    /**
     * PR samples filled 27 per frame by storePrFrame and handed to ResultData; null until a mode-0
     * header arrives.
     */
    private int[] prData = null; // pr值数据
    /**
     * SpO2 samples filled 27 per frame by storeSpo2Frame, each masked to 7 bits; null until a
     * mode-1 header arrives.
     */
    private int[] spo2Data = null; // 血氧值数据
    /**
     * Number of frames stored so far in the current array; frame n starts at index n * 27, and the
     * count returns to 0 after the last frame.
     */
    private int frameIndex = 0; // 当前写入的帧数
    /**
     * Bytes 2 to 5 of the -2 reply, each reduced to 0–127; statusByte4 also decides whether a
     * communicate transfer may start.
     */
    private int statusByte2 = 0; // 状态字节2
    private int statusByte3 = 0; // 状态字节3
    private int statusByte4 = 0; // 状态字节4
    private int statusByte5 = 0; // 状态字节5
    /**
     * Decides what a -13 reply does: 0 continues the communicate chain, 1 reports to
     * setDeviceTimeCallback, and the initial -1 matches neither branch.
     */
    private int timeSetState = -1; // 0:通信流程 1:设置时间
    /**
     * Decides what a -17 reply does when awaitingDataStatus is set: 0 continues or finishes the
     * communicate flow, 1 reports to dataStatusCallback.
     */
    private int dataStatusState = -1; // 0:通信流程 1:查询数据状态
    /**
     * Decides what a -1 reply does: 0, set after the time is synced, moves the communicate chain
     * on; 1, set by cancelConnect, closes the link or reports failure.
     */
    private int connectState = -1; // 0:通信流程 1:取消连接

    /**
     * Decides what a -2 state reply does: 0 from getDeviceState reports the status bytes, 1 from
     * communicate starts a data transfer.
     */
    private int communicateMode = -1; // 0:状态 1:通信
    /**
     * Hex string of the eight payload bytes after a -49 command byte; reset to null when a
     * transfer starts.
     */
    private String checkCode; // 校验码
    /**
     * Header timestamp joined as year-month-day hour:minute:second from the -48 frame; reset to
     * null when a transfer starts.
     */
    private String startTime; // 开始时间

    /**
     * Each callback field keeps the most recent callback passed to its request method, and a later
     * reply for that request goes to it.
     */
    private CommunicateCallback communicateCallback; // 通信回调
    private DeviceStateCallback deviceStateCallback; // 设备状态回调
    private GetDeviceTimeCallback deviceTimeCallback; // 设备时间回调
    private SetDeviceTimeCallback setDeviceTimeCallback; // 同步设备时间回调
    private CancelConnectCallback cancelConnectCallback; // 解除连接回调
    private DeleteDataCallback deleteDataCallback; // 删除数据回调
    private GetDeviceBatteryCallback batteryCallback; // 设备电量回调
    private GetFirmwareVersionCallback firmwareVersionCallback; // 固件版本回调
    private QueryDataStatusCallback dataStatusCallback; // 数据状态回调
    private RealtimeCallback realtimeCallback; // 实时数据回调

    /**
     * Set when the -2 reply starts a communicate transfer; cleared on completion, timeout,
     * disconnect or a -17 abort; while it is set, startRealtime, stopRealtime, deleteData and
     * communicate return without sending.
     */
    private boolean busy = false; // 是否忙碌
    /**
     * Must be set before the data status query is sent; the -17 data branches act only while it is
     * set and clear it, so a repeated -17 reply does nothing.
     */
    protected boolean awaitingDataStatus = false; // 是否等待数据状态应答
    /**
     * onDataReceived fills this queue and the receive thread drains it; completion, timeout and
     * cancelProcessThread clear it, dropping any partly read frame.
     */
    private ConcurrentLinkedQueue<Byte> byteQueue = new ConcurrentLinkedQueue<>(); // 接收数据队列
    /**
     * Created on the first incoming data; cancelProcessThread stops it and sets it to null, so the
     * next data starts a new thread on the same queue.
     */
    public ReceiveThread receiveThread = null; // 接收线程

    /**
     * Sends the realtime keep-alive command periodically; created by startRealtime and stopped by
     * cancelTimer2.
     */
    private Timer realtimeTimer; // 实时定时器

    /**
     * Called with each chunk of received bytes; chunks may split or join protocol frames, since
     * the receive thread rebuilds frames byte by byte from the queue.
     */
    @Override
    public void onDataReceived(byte[] buffer) {
        if (byteQueue != null) {
            for (int i = 0; i < buffer.length; i++) {
                byteQueue.offer(buffer[i]);
            }
        }

        // 启动数据处理线程
        if (receiveThread == null) {
            // The new thread reads the shared byteQueue, so bytes queued before it starts are not
            // lost.
            receiveThread = new ReceiveThread(byteQueue);
            receiveThread.start();
        }
    }

    /**
     * 接收数据处理线程
     */
    public class ReceiveThread extends Thread {
        /**
         * Cleared by stopReceiving; run and readFromQueue check it so a blocked read can end
         * early.
         */
        private boolean running = false;
        /**
         * The longest read fills indices 1 to 19, so 128 bytes holds any frame with room to spare.
         */
        private byte[] buffer = new byte[128];
        private ConcurrentLinkedQueue<Byte> queue;

        public ReceiveThread(ConcurrentLinkedQueue<Byte> queue) {
            this.queue = queue;
            this.running = true;
        }

        public void stopReceiving() {
            this.running = false;
        }

        /**
         * Fills b[start] to b[start + len - 1] one polled byte at a time; when the queue is empty,
         * i-- retries the same index, so it waits until the bytes arrive or running is cleared.
         * Example: start 1 and len 2 fill b[1] and b[2]. A stopped read may leave the buffer
         * partly filled, which is why every caller checks running right after.
         */
        public void readFromQueue(byte[] b, int start, int len) {
            for (int i = start; i < len + start; i++) {
                if (!running) {
                    break;
                }
                if (queue != null && !queue.isEmpty()) {
                    b[i] = queue.poll();
                } else {
                    i--;
                }
            }
        }

        /**
         * Loops while running, reading one command byte and then the payload length of that
         * command; a byte that matches no case is dropped, so the stream picks up again at the
         * next known command byte. Case labels are negative because cmd is a signed byte.
         */
        @Override
        public void run() {
            while (running) {
                if (queue != null && !queue.isEmpty()) {
                    // 读取命令字节
                    readFromQueue(buffer, 0, 1);
                    if (!running) {
                        return;
                    }

                    byte cmd = buffer[0];
                    switch (cmd) {
                        // Two payload bytes; buffer[1] is the result when cancelling a connection.
                        case -1:
                            // 连接确认/取消连接应答
                            readFromQueue(buffer, 1, 2);
                            if (!running) {
                                return;
                            }

                            if (connectState == 0) {
                                // Set before sending so the coming -17 reply is taken as the
                                // answer to this query.
                                awaitingDataStatus = true;
                                sendData(CommandBuilder.queryDataStatusCommand());
                                currentStatus = 3;
                                if (communicateCallback != null) {
                                    scheduleTimeout(communicateCallback);
                                }
                            } else if (connectState == 1) {
                                // On cancel, a zero result closes the connection through
                                // communicationManager without calling the callback; any other
                                // result calls onFail(1). Nothing happens after the timer is
                                // cancelled when no callback is set.
                                cancelTimer();
                                if (cancelConnectCallback != null) {
                                    if (buffer[1] == 0) {
                                        if (communicationManager != null) {
                                            communicationManager.closeConnection();
                                        }
                                    } else {
                                        cancelConnectCallback.onFail(1);
                                    }
                                }
                            }
                            break;
                        // The first payload byte is a subtype: 0 waveform with 4 more bytes, 1
                        // measured values with 6 more, 127 end with 1 more. Any other subtype
                        // reads no more bytes.
                        case -21:
                            // 实时数据
                            readFromQueue(buffer, 1, 1);
                            if (!running) {
                                return;
                            }

                            if (buffer[1] == 0) {
                                readFromQueue(buffer, 2, 4);
                                if (!running) {
                                    return;
                                }
                                // Each realtime frame re-arms the 5-second timeout, so it fires
                                // only when frames stop arriving.
                                if (realtimeCallback != null) {
                                    scheduleTimeout(realtimeCallback);
                                }
                                // Unpacks bit fields: waves[3] is bit 6 of byte 2, waves[4] the
                                // low 7 bits of byte 3, waves[5] the low nibble of byte 4 and
                                // waves[6] bit 4 of byte 4. Example: buffer[4] = 0x1A gives
                                // waves[5] = 10 and waves[6] = 1. Only indexes 0, 3, 4, 5 and 6
                                // reach the callback.
                                int[] waves = new int[8];
                                int pulseWave = buffer[1] & 0x0F;
                                waves[0] = pulseWave <= 8 ? pulseWave : 8;
                                waves[1] = (buffer[2] & 0x10) >> 4;
                                waves[2] = (buffer[2] & 0x20) >> 5;
                                waves[3] = (buffer[2] & 0x40) >> 6;
                                waves[4] = buffer[3] & 0x7F;
                                waves[5] = buffer[4] & 0x0F;
                                waves[6] = (buffer[4] & 0x10) >> 4;
                                waves[7] = buffer[4] & 0x20;
                                if (realtimeCallback != null) {
                                    realtimeCallback.onRealtimeWaveData(waves[0], waves[3], waves[4], waves[5], waves[6]);
                                }
                            } else if (buffer[1] == 1) {
                                readFromQueue(buffer, 2, 6);
                                if (!running) {
                                    return;
                                }
                                if (realtimeCallback != null) {
                                    scheduleTimeout(realtimeCallback);
                                }
                                // Lead-off is bit 0 of byte 2.
                                int leadOff = buffer[2] & 0x01;
                                // Pulse rate takes bit 1 of byte 2 as its bit 7 (shift left by 6,
                                // mask 0x80) and adds the low 7 bits of byte 3. Example: buffer[2]
                                // = 0x02 and buffer[3] = 0x05 give 128 + 5 = 133. Values outside
                                // 1–254 become -1.
                                int pulseRate = (buffer[2] << 6) & 0x80;
                                pulseRate = (buffer[3] & 0x7F) + pulseRate;
                                if (pulseRate > 254 || pulseRate <= 0) {
                                    pulseRate = -1;
                                }
                                // Masking leaves 0–127; a value of 0 or above 100 is reported as
                                // -1.
                                int spo2Value = buffer[4] & 0xFF & 0x7F;
                                // 校验血氧
                                if (spo2Value > 100 || spo2Value <= 0) {
                                    spo2Value = -1;
                                }
                                // Adds the full byte 5 to byte 6 shifted left by 7. Example: 0x10
                                // and 0x02 give 16 + 256 = 272. Values outside 1–2200 become -1.
                                int pleValue = buffer[5] & 0x00FF;
                                pleValue = pleValue + ((buffer[6] & 0x00FF) << 7);
                                // 校验脉搏波
                                if (pleValue > 2200 || pleValue <= 0) {
                                    pleValue = -1;
                                }
                                if (realtimeCallback != null) {
                                    realtimeCallback.onSpo2Data(leadOff, spo2Value, pulseRate, pleValue);
                                }
                            } else if (buffer[1] == 127) {
                                // 停止实时血氧数据
                                readFromQueue(buffer, 2, 1);
                                if (!running) {
                                    return;
                                }
                                // Stops the keep-alive timer, the receive thread and the timeout
                                // before onRealtimeEnd. This runs on the receive thread itself, so
                                // the current pass finishes and the loop then exits; the next
                                // incoming data starts a new thread.
                                cancelTimer2();
                                cancelProcessThread();
                                cancelTimer();
                                if (realtimeCallback != null) {
                                    realtimeCallback.onRealtimeEnd();
                                }
                            }
                            break;
                        // Seven payload bytes. Bit 0 of byte 1 aborts, bit 0 of byte 2 means
                        // stored data is present, and neither means no data.
                        case -17:
                            // 解析信息状态命令
                            readFromQueue(buffer, 1, 7);
                            if (!running) {
                                return;
                            }
                            // 更新待上传数据数量
                            pendingCount = buffer[5] & 0x7F;

                            // The abort branch clears the wait, the receive thread and the
                            // timeout, and reports onFail with the current step code only when a
                            // communicate transfer was busy.
                            if ((buffer[1] & 0x01) == 1) {
                                awaitingDataStatus = false;
                                cancelProcessThread();
                                cancelTimer();
                                if (busy) {
                                    busy = false;
                                    if (communicateCallback != null) {
                                        communicateCallback.onFail(currentStatus);
                                    }
                                }
                            } else if ((buffer[2] & 0x01) == 1) {
                                // Data present: the communicate flow asks for packet packetIndex
                                // (step 4) only when pendingCount is nonzero, and the standalone
                                // query reports 0.
                                if (awaitingDataStatus) {
                                    awaitingDataStatus = false;
                                    if (dataStatusState == 0) {
                                        if (pendingCount != 0) {
                                            sendData(CommandBuilder.dataInfoCommand(packetIndex));
                                            currentStatus = 4;
                                            if (communicateCallback != null) {
                                                scheduleTimeout(communicateCallback);
                                            }
                                        }
                                    } else if (dataStatusState == 1) {
                                        if (dataStatusCallback != null) {
                                            cancelTimer();
                                            dataStatusCallback.onSuccess(0);
                                        }
                                    }
                                }
                            } else {
                                // No data: the communicate flow finishes with whatever ResultData
                                // holds, which is empty after a fresh start, and the standalone
                                // query reports 1.
                                if (awaitingDataStatus) {
                                    awaitingDataStatus = false;
                                    if (dataStatusState == 0) {
                                        completeCommunication();
                                    } else if (dataStatusState == 1) {
                                        if (dataStatusCallback != null) {
                                            cancelTimer();
                                            dataStatusCallback.onSuccess(1);
                                        }
                                    }
                                }
                            }
                            break;
                        case -13:
                            // 解析设置响应命令
                            readFromQueue(buffer, 1, 2);
                            if (!running) {
                                return;
                            }

                            // In the communicate chain the time-set reply leads to the connect
                            // confirm command, and connectState 0 sends the coming -1 reply on to
                            // the data status query.
                            if (timeSetState == 0) {
                                connectState = 0;
                                sendData(CommandBuilder.connectConfirmCommand());
                                currentStatus = 2;
                                if (communicateCallback != null) {
                                    scheduleTimeout(communicateCallback);
                                }
                            } else if (timeSetState == 1) {
                                // Standalone time set: both results go to onSuccess, 0 when
                                // buffer[1] is 0 and 1 otherwise.
                                if (setDeviceTimeCallback != null) {
                                    if (buffer[1] == 0) {
                                        cancelTimer();
                                        setDeviceTimeCallback.onSuccess(0);
                                    } else {
                                        cancelTimer();
                                        setDeviceTimeCallback.onSuccess(1);
                                    }
                                }
                            }
                            break;
                        // Twelve payload bytes; only bytes 2 to 5 are used.
                        case -2:
                            // 解析状态命令
                            readFromQueue(buffer, 1, 12);
                            if (!running) {
                                return;
                            }

                            // Each of these chains gives the same value as masking the byte with
                            // 0x7F, since 0, 1, 2, 3, 4 and 127 pass through that mask unchanged;
                            // each field ends in 0–127.
                            if (buffer[2] == 0) {
                                statusByte2 = 0;
                            } else if (buffer[2] == 1) {
                                statusByte2 = 1;
                            } else if (buffer[2] == 2) {
                                statusByte2 = 2;
                            } else if (buffer[2] == 127) {
                                statusByte2 = 127;
                            } else {
                                statusByte2 = buffer[2] & 0x7F;
                            }
                            if (buffer[3] == 0) {
                                statusByte3 = 0;
                            } else if (buffer[3] == 1) {
                                statusByte3 = 1;
                            } else if (buffer[3] == 127) {
                                statusByte3 = 127;
                            } else {
                                statusByte3 = buffer[3] & 0x7F;
                            }
                            if (buffer[4] == 0) {
                                statusByte4 = 0;
                            } else if (buffer[4] == 1) {
                                statusByte4 = 1;
                            } else if (buffer[4] == 2) {
                                statusByte4 = 2;
                            } else if (buffer[4] == 3) {
                                statusByte4 = 3;
                            } else if (buffer[4] == 4) {
                                statusByte4 = 4;
                            } else if (buffer[4] == 127) {
                                statusByte4 = 127;
                            } else {
                                statusByte4 = buffer[4] & 0x7F;
                            }
                            if (buffer[5] == 0) {
                                statusByte5 = 0;
                            } else if (buffer[5] == 1) {
                                statusByte5 = 1;
                            } else if (buffer[5] == 127) {
                                statusByte5 = 127;
                            } else {
                                statusByte5 = buffer[5] & 0x7F;
                            }
                            if (communicateMode == 0) {
                                if (deviceStateCallback != null) {
                                    cancelTimer();
                                    deviceStateCallback.onDeviceStatus(statusByte2, statusByte3, statusByte4, statusByte5);
                                }
                            } else if (communicateMode == 1) {
                                // A statusByte4 of 1 or 4 stops the communicate flow with
                                // onFail(16) before any transfer state changes.
                                if (statusByte4 == 4 || statusByte4 == 1) {
                                    if (communicateCallback != null) {
                                        cancelTimer();
                                        communicateCallback.onFail(16);
                                    }
                                } else {
                                    // Clears the results of any earlier transfer so they do not
                                    // leak into the new ResultData.
                                    frameIndex = 0;
                                    // 初始化存储变量
                                    checkCode = null;
                                    startTime = null;
                                    packetIndex = 0;
                                    dataLength = 0;
                                    spo2Data = null;
                                    prData = null;

                                    // 通信开始，同步设备时间
                                    busy = true;
                                    sendData(CommandBuilder.setDeviceTimeCommand());
                                    // Both set to 0 so the coming -13 and -17 replies continue
                                    // this chain and do not go to the standalone time and query
                                    // callbacks.
                                    timeSetState = 0;
                                    dataStatusState = 0;
                                    currentStatus = 1;
                                    if (communicateCallback != null) {
                                        scheduleTimeout(communicateCallback);
                                    }
                                }
                            }
                            break;
                        case -14: // 固件版本
                            // Seven payload bytes, passed whole to DataParser2 to build the
                            // version string.
                            readFromQueue(buffer, 1, 7);
                            if (!running) {
                                return;
                            }

                            String firmwareVersion = DataParser2.parseFirmwareVersion(buffer);
                            if (firmwareVersionCallback != null) {
                                cancelTimer();
                                firmwareVersionCallback.onSuccess(firmwareVersion);
                            }
                            break;
                        case -7: // 日期时间
                            // Nine payload bytes, passed whole to DataParser2 to build the time
                            // string.
                            readFromQueue(buffer, 1, 9);
                            if (!running) {
                                return;
                            }

                            String deviceTime = DataParser2.parseDeviceTime(buffer);
                            if (deviceTimeCallback != null) {
                                cancelTimer();
                                deviceTimeCallback.onSuccess(deviceTime);
                            }
                            break;
                        case -10: // 电池信息
                            readFromQueue(buffer, 1, 2);
                            if (!running) {
                                return;
                            }

                            // Battery level is the low 7 bits of payload byte 1, so 0–127.
                            int batteryLevel = buffer[1] & 0x7F;
                            if (batteryCallback != null) {
                                cancelTimer();
                                batteryCallback.onSuccess(batteryLevel);
                            }
                            break;
                        case -49: // 校验码
                            // Nine payload bytes; the first eight become checkCode. No reply is
                            // sent and the timeout is not re-armed here.
                            readFromQueue(buffer, 1, 9);
                            if (!running) {
                                return;
                            }

                            byte[] checkCodeBytes = new byte[8];
                            for (int i = 0; i < 8; i++) {
                                checkCodeBytes[i] = buffer[i + 1];
                            }
                            checkCode = Utils.bytesToHexString(checkCodeBytes);
                            break;
                        case -48: // 数据头部
                            // Thirteen payload bytes. Mode is the low 2 bits of byte 1; date
                            // fields are masked to their bit widths, and the year adds 2000 to the
                            // low 7 bits of byte 2.
                            readFromQueue(buffer, 1, 13);
                            if (!running) {
                                return;
                            }

                            int selectMode = buffer[1] & 0x03;
                            int year = (buffer[2] & 0x7F) + 2000;
                            int month = buffer[3] & 0x0F;
                            int day = buffer[4] & 0x1F;
                            int hour = buffer[5] & 0x1F;
                            int minute = buffer[6] & 0x3F;
                            int second = buffer[7] & 0x3F;

                            StringBuilder timeBuilder = new StringBuilder();
                            timeBuilder.append(DataParser2.formatNumber(year)).append("-");
                            timeBuilder.append(DataParser2.formatNumber(month)).append("-");
                            timeBuilder.append(DataParser2.formatNumber(day)).append(" ");
                            timeBuilder.append(DataParser2.formatNumber(hour)).append(":");
                            timeBuilder.append(DataParser2.formatNumber(minute)).append(":");
                            timeBuilder.append(DataParser2.formatNumber(second));
                            startTime = timeBuilder.toString();

                            if (selectMode == 0) {
                                int dataLengthByte0 = buffer[10] & 0x7F;
                                int dataLengthByte1 = buffer[11] & 0x7F;
                                int dataLengthByte2 = buffer[12] & 0x7F;
                                // Three 7-bit groups, low first. Example: bytes 10 to 12 of 0x05,
                                // 0x01, 0x00 give 5 + 128 + 0 = 133 samples.
                                dataLength = dataLengthByte0 | (dataLengthByte1 << 7) | (dataLengthByte2 << 14);
                            }

                            // With packetIndex 0 and no samples, the increment makes it 1, which
                            // takes the else branch: packetIndex goes back to 0 and the transfer
                            // finishes with an empty result.
                            if (packetIndex <= 0 && dataLength == 0) {
                                packetIndex++;
                                if (packetIndex != 1) {
                                    sendData(CommandBuilder.dataInfoCommand(packetIndex));
                                    currentStatus = 5;
                                    if (communicateCallback != null) {
                                        scheduleTimeout(communicateCallback);
                                    }
                                } else {
                                    packetIndex = 0;
                                    completeCommunication();
                                }
                            } else {
                                // Mode 0 sizes the PR array with the length just decoded; mode 1
                                // sizes the SpO2 array with dataLength as left by an earlier
                                // header, because a mode-1 header's length bytes are not decoded.
                                // Both requests start at frame 0.
                                if (selectMode == 0) {
                                    prData = new int[dataLength];
                                    sendData(CommandBuilder.prDataCommand(0, 0));
                                    currentStatus = 6;
                                    if (communicateCallback != null) {
                                        scheduleTimeout(communicateCallback);
                                    }
                                } else if (selectMode == 1) {
                                    spo2Data = new int[dataLength];
                                    sendData(CommandBuilder.spo2DataCommand(0, 0));
                                    currentStatus = 7;
                                    if (communicateCallback != null) {
                                        scheduleTimeout(communicateCallback);
                                    }
                                }
                            }
                            break;
                        case -47: // 删除响应
                            // Three payload bytes. Deletion takes two steps: a first
                            // acknowledgement (byte 1 is 0) sends deleteDataCommand(1) as step 9,
                            // and the final reply (byte 1 is 1) reports byte 2 when it is 0 or 1.
                            readFromQueue(buffer, 1, 3);
                            if (!running) {
                                return;
                            }

                            if (buffer[1] == 0) {
                                sendData(CommandBuilder.deleteDataCommand(1));
                                currentStatus = 9;
                                scheduleTimeout(deleteDataCallback);
                            } else if (buffer[1] == 1) {
                                cancelTimer();
                                if (buffer[2] == 0) {
                                    if (deleteDataCallback != null) {
                                        deleteDataCallback.onSuccess(0);
                                    }
                                } else if (buffer[2] == 1) {
                                    if (deleteDataCallback != null) {
                                        deleteDataCallback.onSuccess(1);
                                    }
                                }
                            }
                            break;
                        case -45: // 血氧数据
                            // Nineteen payload bytes per SpO2 frame; the timeout is re-armed
                            // before storing so a long transfer only fails when frames stop.
                            readFromQueue(buffer, 1, 19);
                            if (!running) {
                                return;
                            }
                            if (communicateCallback != null) {
                                scheduleTimeout(communicateCallback);
                            }
                            storeSpo2Frame(buffer);
                            break;
                        case -46: // PR数据
                            // Nineteen payload bytes per PR frame, handled like SpO2 frames but
                            // stored without masking.
                            readFromQueue(buffer, 1, 19);
                            if (!running) {
                                return;
                            }
                            if (communicateCallback != null) {
                                scheduleTimeout(communicateCallback);
                            }
                            storePrFrame(buffer);
                            break;
                    }
                }
            }
        }
    }

    /**
     * 存储血氧数据帧
     */
    private void storeSpo2Frame(byte[] b) {
        // 解析血氧数据
        short[] oxyData = DataParser2.unpackFrame(b);
        // 存储血氧数据
        if (spo2Data != null && (frameIndex + 1) * 27 < spo2Data.length) {
            // Frame n fills indices n * 27 to n * 27 + 26, or stops at the array end for a short
            // last frame. Example with dataLength 60: frames 0 and 1 fill 0–53, and frame 2 takes
            // the second branch and fills 54–59. Frames arriving while spo2Data is null are
            // counted but not stored.
            int start = frameIndex * 27;
            int end = (frameIndex + 1) * 27;
            for (int i = start; i < end; i++) {
                spo2Data[i] = oxyData[i - frameIndex * 27] & 0x7F;
            }
        } else if (spo2Data != null) {
            int start = frameIndex * 27;
            for (int i = start; i < spo2Data.length; i++) {
                spo2Data[i] = oxyData[i - frameIndex * 27] & 0x7F;
            }
        }
        // 增加帧索引
        frameIndex++;
        // 是否接收到最后一帧
        if (frameIndex * 27 >= dataLength && dataLength != 0) {
            // 说明已经接收完所有帧
            // 重置帧索引
            frameIndex = 0;
            // 重置包索引
            packetIndex = 0;

            // 将血氧数据转为字节数组并发送
            byte[] cmdData = new byte[dataLength];
            // After the last frame (for 60 samples, frameIndex reaches 3 and 81 >= 60) both
            // indexes are reset, and the samples are narrowed to bytes, encoded with CodecUtils
            // and sent in dataEndCommand.
            for (int i = 0; i < dataLength; i++) {
                cmdData[i] = (byte) spo2Data[i];
            }
            sendData(CommandBuilder.dataEndCommand(CodecUtils.encode(cmdData)));
            // 稍微延迟一下发送完成回调
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The 500 ms wait runs on its own thread so the receive thread keeps
                        // reading; completeCommunication then runs on that thread.
                        sleep(500);
                        completeCommunication();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * 存储PR数据帧
     */
    private void storePrFrame(byte[] b) {
        // 解析PR数据
        short[] prDataTemp = DataParser2.unpackFrame(b);
        // 存储PR值数据
        if (prData != null && (frameIndex + 1) * 27 < prData.length) {
            // Same 27-per-frame slicing as storeSpo2Frame, without the 7-bit mask.
            int start = frameIndex * 27;
            int end = (frameIndex + 1) * 27;
            for (int i = start; i < end; i++) {
                prData[i] = prDataTemp[i - frameIndex * 27];
            }
        } else if (prData != null) {
            int start = frameIndex * 27;
            for (int i = start; i < prData.length; i++) {
                prData[i] = prDataTemp[i - frameIndex * 27];
            }
        }
        // 增加帧索引
        frameIndex++;
        // After the last PR frame the next packet is requested; its -48 header then decides
        // whether SpO2 or PR frames follow. No new timeout is armed here beyond the one set when
        // this frame arrived.
        if (frameIndex * 27 >= dataLength && dataLength != 0) {
            // 说明已经接收完所有帧
            // 重置帧索引
            frameIndex = 0;
            // 请求下一包数据
            packetIndex++;
            sendData(CommandBuilder.dataInfoCommand(packetIndex));
        }
    }

    /**
     * 通信结束完成
     */
    private void completeCommunication() {
        // Ends a transfer: clears the queue and busy flag, stops the timeout and receive thread,
        // then packs the collected fields into ResultData; arrays never filled stay null. It runs
        // on the receive thread or the delayed thread.
        if (byteQueue != null) {
            byteQueue.clear();
        }
        // 标记通信完成，重置忙碌状态
        busy = false;
        cancelTimer();
        cancelProcessThread();

        ResultData resultData = new ResultData();
        resultData.setCheckCode(checkCode);
        resultData.setLength(dataLength);
        resultData.setStartTime(startTime);
        resultData.setSpo2Data(spo2Data);
        resultData.setPrData(prData);
        if (communicateCallback != null) {
            communicateCallback.onSuccess(resultData);
        }
    }

    /**
     * Stops only the realtime keep-alive timer; the 5-second timeout is handled by cancelTimer.
     */
    public void cancelTimer2() {
        if (realtimeTimer != null) {
            realtimeTimer.cancel();
            realtimeTimer = null;
        }
    }

    /**
     * 超时检测定时器
     */
    private void scheduleTimeout(final CommunicateFailCallback callback) {
        // Drops any pending timeout with cancelTimer, then arms a one-shot 5000 ms task when the
        // timer field is null. On expiry it clears the queue and busy flag, stops the receive
        // thread and calls onFail with currentStatus at that moment, which names the step that
        // stalled, such as 3 for the data status query or 7 for SpO2 frames.
        cancelTimer();
        if (null == timer) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (callback != null) {
                        if (byteQueue != null) {
                            byteQueue.clear();
                        }
                        busy = false;
                        cancelProcessThread();
                        callback.onFail(currentStatus);
                    }
                }
            }, 5000);
        }
    }

    /**
     * 睡眠指定毫秒数
     */
    protected void sleepMillis(int millis) {
        // Blocks the calling thread; an interrupt is printed and the wait ends early.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refused while busy. Sends realtime subtype 0, waits 1 s on the calling thread, then sends
     * subtype 1 as step 13. A keep-alive is sent 5.5 s later and every 4.5 s after that; it is
     * created only when none exists, so repeated starts do not add timers.
     */
    @Override
    public void startRealtime(RealtimeCallback callback) {
        if (busy) {
            // 设备忙碌，无法开始实时测量
            return;
        }
        if (callback != null) {
            WeakReference<RealtimeCallback> weakReference = new WeakReference<>(callback);
            realtimeCallback = weakReference.get();
        }

        // 发送开始实时命令
        Log.e(tag, "开始实时");
        sendData(CommandBuilder.realtimeCommand(0));
        sleepMillis(1000);
        sendData(CommandBuilder.realtimeCommand(1));
        currentStatus = 13;
        if (realtimeCallback != null) {
            scheduleTimeout(realtimeCallback);
        }

        if (realtimeTimer == null) {
            realtimeTimer = new Timer();
            realtimeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendData(CommandBuilder.realtimeKeepAliveCommand());
                }
            }, 5500, 4500);
        }
    }

    /**
     * Refused while busy; sends subtype 0x7F as step 14, and the -21 reply with subtype 127 stops
     * the timers and thread.
     */
    @Override
    public void stopRealtime() {
        if (busy) {
            // 设备忙碌，无法停止实时测量
            return;
        }
        // 发送停止实时命令
        sendData(CommandBuilder.realtimeCommand(0x7F));
        currentStatus = 14;
        if (realtimeCallback != null) {
            scheduleTimeout(realtimeCallback);
        }
    }

    /**
     * Sets timeSetState to 1 so the -13 reply goes to this callback with 0 or 1.
     */
    @Override
    public void setDeviceTime(SetDeviceTimeCallback callback) {
        if (callback != null) {
            WeakReference<SetDeviceTimeCallback> weakReference = new WeakReference<>(callback);
            setDeviceTimeCallback = weakReference.get();
        }
        // 发送设置设备时间命令
        sendData(CommandBuilder.setDeviceTimeCommand());
        timeSetState = 1;
        currentStatus = 1;
        if (setDeviceTimeCallback != null) {
            scheduleTimeout(setDeviceTimeCallback);
        }
    }

    /**
     * awaitingDataStatus is set before sending, and dataStatusState 1 sends the -17 reply to this
     * callback as 0 (data present) or 1 (none).
     */
    @Override
    public void queryDataStatus(QueryDataStatusCallback callback) {
        if (callback != null) {
            WeakReference<QueryDataStatusCallback> weakReference = new WeakReference<>(callback);
            dataStatusCallback = weakReference.get();
        }
        // 发送查询数据状态命令
        awaitingDataStatus = true;
        sendData(CommandBuilder.queryDataStatusCommand());
        dataStatusState = 1;
        currentStatus = 3;
        if (dataStatusCallback != null) {
            scheduleTimeout(dataStatusCallback);
        }
    }

    /**
     * Step 15; the -14 reply cancels the timeout and delivers the parsed version.
     */
    @Override
    public void getFirmwareVersion(GetFirmwareVersionCallback callback) {
        if (callback != null) {
            WeakReference<GetFirmwareVersionCallback> weakReference = new WeakReference<>(callback);
            firmwareVersionCallback = weakReference.get();
        }
        // 发送获取固件版本命令
        sendData(CommandBuilder.firmwareVersionCommand());
        currentStatus = 15;
        if (firmwareVersionCallback != null) {
            scheduleTimeout(firmwareVersionCallback);
        }
    }

    /**
     * Step 12; the -10 reply cancels the timeout and delivers the level.
     */
    @Override
    public void getDeviceBattery(GetDeviceBatteryCallback callback) {
        if (callback != null) {
            WeakReference<GetDeviceBatteryCallback> weakReference = new WeakReference<>(callback);
            batteryCallback = weakReference.get();
        }
        // 发送获取设备电量命令
        sendData(CommandBuilder.batteryCommand());
        currentStatus = 12;
        if (batteryCallback != null) {
            scheduleTimeout(batteryCallback);
        }
    }

    /**
     * Refused while busy; starts the two-step deletion with deleteDataCommand(0) as step 8, and
     * the -47 replies drive the second step.
     */
    @Override
    public void deleteData(DeleteDataCallback callback) {
        if (busy) {
            // 设备忙碌，无法删除数据
            return;
        }
        if (callback != null) {
            WeakReference<DeleteDataCallback> weakReference = new WeakReference<>(callback);
            deleteDataCallback = weakReference.get();
        }
        // 发送删除数据命令
        sendData(CommandBuilder.deleteDataCommand(0));
        currentStatus = 8;
        if (deleteDataCallback != null) {
            scheduleTimeout(deleteDataCallback);
        }
    }

    /**
     * Step 11; the -7 reply cancels the timeout and delivers the parsed time.
     */
    @Override
    public void getDeviceTime(GetDeviceTimeCallback callback) {
        if (callback != null) {
            WeakReference<GetDeviceTimeCallback> weakReference = new WeakReference<>(callback);
            deviceTimeCallback = weakReference.get();
        }
        // 发送获取设备时间命令
        sendData(CommandBuilder.deviceTimeCommand());
        currentStatus = 11;
        if (deviceTimeCallback != null) {
            scheduleTimeout(deviceTimeCallback);
        }
    }

    /**
     * Mode 0 sends the -2 reply to deviceStateCallback with its four status bytes.
     */
    @Override
    public void getDeviceState(DeviceStateCallback callback) {
        if (callback != null) {
            WeakReference<DeviceStateCallback> weakReference = new WeakReference<>(callback);
            deviceStateCallback = weakReference.get();
        }
        communicateMode = 0;
        // 发送获取设备状态命令
        sendData(CommandBuilder.deviceStateCommand());
        currentStatus = 10;
        if (deviceStateCallback != null) {
            scheduleTimeout(deviceStateCallback);
        }
    }

    /**
     * Refused while busy; mode 1 makes the -2 reply start the transfer chain, which ends in
     * onSuccess with ResultData or onFail with the stalled step code. busy is set only when that
     * reply arrives.
     */
    @Override
    public void communicate(CommunicateCallback callback) {
        if (busy) {
            // 设备忙碌，无法开始通信
            return;
        }
        communicateMode = 1;
        if (callback != null) {
            WeakReference<CommunicateCallback> weakReference = new WeakReference<>(callback);
            communicateCallback = weakReference.get();
        }
        // 发送通信命令
        sendData(CommandBuilder.deviceStateCommand());
        currentStatus = 10;
        if (communicateCallback != null) {
            scheduleTimeout(communicateCallback);
        }
    }

    /**
     * connectState 1 sends the -1 reply to the cancel branch, which closes the connection on
     * success without calling this callback.
     */
    @Override
    public void cancelConnect(CancelConnectCallback callback) {
        if (callback != null) {
            WeakReference<CancelConnectCallback> weakReference = new WeakReference<>(callback);
            cancelConnectCallback = weakReference.get();
        }
        // 发送取消连接命令
        sendData(CommandBuilder.cancelConnectCommand());
        connectState = 1;
        currentStatus = 2;
        if (cancelConnectCallback != null) {
            scheduleTimeout(cancelConnectCallback);
        }
    }

    /**
     * Clears busy, the receive thread, both timers, then asks communicationManager to disconnect
     * when one is set.
     */
    @Override
    public void disconnect() {
        // 断开连接
        busy = false;
        cancelProcessThread();
        cancelTimer2();
        cancelTimer();
        if (communicationManager != null) {
            communicationManager.disconnect();
        }
    }

    /**
     * Clears the queue before stopping the thread, so leftover bytes are not read; the thread
     * exits at its next running check, even in the middle of a read.
     */
    @Override
    public void cancelProcessThread() {
        if (byteQueue != null) {
            byteQueue.clear();
        }
        if (receiveThread != null) {
            receiveThread.stopReceiving();
            receiveThread = null;
        }
    }
}
