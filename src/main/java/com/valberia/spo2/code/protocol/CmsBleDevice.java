/*
 * Runs a command-and-reply protocol with a connected device. Most public operations store their
 * callback, set initCmd and nextReqCmd, and send a CommandBuilder command, while onDataReceived
 * queues the reply bytes for a ReceiveThread. That thread reads a header byte, then a payload
 * whose length the header (and sometimes a sub-type byte) fixes. It usually answers with the next
 * command of the exchange, or ends the exchange and calls the stored callback. initCmd tells
 * shared steps, such as the device info and protocol version replies, which operation is running.
 * Stored data arrives in pieces whose frames, counted by wavere, fill per-channel buffers that
 * fillPieceData packages.
 */
package com.valberia.spo2.code.protocol;

import com.valberia.spo2.code.bean.DataType;
import com.valberia.spo2.code.bean.DayStepsData;
import com.valberia.spo2.code.bean.FiveMinStepsData;
import com.valberia.spo2.code.bean.PieceData;
import com.valberia.spo2.code.bean.PrPieceData;
import com.valberia.spo2.code.bean.RealtimeData;
import com.valberia.spo2.code.bean.RealtimeDataBean;
import com.valberia.spo2.code.bean.RealtimeOriginalDataBean;
import com.valberia.spo2.code.bean.SpO2PieceData;
import com.valberia.spo2.code.bean.SpO2PointData;
import com.valberia.spo2.code.bean.Spo2WavePieceData;
import com.valberia.spo2.code.bean.SystemParameter;
import com.valberia.spo2.code.bean.WavePieceData;
import com.valberia.spo2.code.callback.CancelConnectCallback;
import com.valberia.spo2.code.callback.CommunicateFailCallback;
import com.valberia.spo2.code.callback.DeleteDataCallback;
import com.valberia.spo2.code.callback.GetFirmwareVersionCallback;
import com.valberia.spo2.code.callback.GetStorageModeCallback;
import com.valberia.spo2.code.callback.OriginalDataCallback;
import com.valberia.spo2.code.callback.RealtimeCallback;
import com.valberia.spo2.code.callback.RealtimeSpO2Callback;
import com.valberia.spo2.code.callback.SetCalorieCallback;
import com.valberia.spo2.code.callback.SetHeightCallback;
import com.valberia.spo2.code.callback.SetStepsTimeCallback;
import com.valberia.spo2.code.callback.SetWeightCallback;
import com.valberia.spo2.code.callback.StorageModeCallback;
import com.valberia.spo2.code.connect.ValberiaSdk;
import com.valberia.spo2.code.device.BaseDevice;
import com.valberia.spo2.code.tools.DataParser2;
import com.valberia.verify.ValberiaFoetalEncryptUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Protocol state such as initCmd, curReqCmd, nextReqCmd, dataType, wavere and count is inherited
 * from BaseDevice. It is written both by the public methods on the caller's thread and by
 * ReceiveThread. Most public methods return at once while isCommunicating is true, so a new
 * command is not started on top of a running exchange. The receive handlers depend on initCmd and
 * curReqCmd still holding the values set by the operation that sent the request.
 */
public class CmsBleDevice extends BaseDevice {

    private  String deviceName="CMSBleStandardDevice";
    /**
     * Created by onDataReceived when it is null and set back to null by stopResponseTimer. Most
     * handlers call stopResponseTimer from inside this thread when an exchange ends, so the thread
     * finishes its current case and exits. The next bytes to arrive then start a new thread over
     * the same receiveQueue.
     */
    public ReceiveThread receiveThread = null;
    // 波形数据缓存
    private ArrayList<Integer> bufferY = new ArrayList<Integer>();
    /**
     * Holds decoded samples of group 2 of a type 4 piece. receivePrFrame appends to it on every
     * accepted frame, copies it into spo2Buffer0x21 once it reaches curPieceLength, then clears
     * it. bufferY does the same for group 1 through receivePiFrame.
     */
    private ArrayList<Integer> bufferZ = new ArrayList<Integer>();
    /**
     * Holds decoded samples of group 3 of a type 4 piece for receiveSpo2Frame. Samples past the
     * copied length are dropped when the list is cleared after the copy into spo2WaveCBuffer.
     */
    private ArrayList<Integer> bufferAa = new ArrayList<Integer>();

    // 差分波形解码中间变量
    private boolean noFollowing = false;
    /**
     * Decoder state is kept in fields rather than locals, so it survives from one decodeSamples
     * call to the next within a group. Each type 4 receive method zeroes highNibble, lowNibble,
     * baseValue and noFollowing once its group completes, so the next group starts from a base of
     * zero until a marker pair arrives.
     */
    int highNibble = 0;
    int lowNibble = 0;
    /**
     * Every decoded sample is this base minus a 4-bit offset. Offsets run from 0 to 14, because a
     * high nibble of 0xF marks a marker and a low nibble of 0xF is skipped, so samples range from
     * baseValue down to baseValue minus 14, wrapped into 0..255.
     */
    int baseValue = 0;

    /**
     * 差分波形解码
     *
     * @param data   波形数据帧
     * @param buffer 解码后的波形数据
     */
    public void decodeSamples(byte[] data, ArrayList<Integer> buffer) {
        // Reads only indexes 8 through 28 of what parseCompressedData returns (21 entries), so
        // that array must have at least 29 entries. A byte whose high nibble is 0xF is a marker,
        // and two markers in a row set a new base from their low nibbles: 0xF3 then 0xFA give 0x3A
        // = 58. Any other byte holds two offsets, high nibble first, each subtracted from
        // baseValue. With base 58, byte 0x21 appends 56 then 57.
        byte[] samples = DataParser2.parseCompressedData(data);

        for (int i = 8; i < 29; i++) {
            if ((samples[i] & 0xf0) == 0xf0) {
                if ((i + 1) < samples.length) {
                    if ((samples[i + 1] & 0xf0) == 0xf0) {
                        // 两个标记字节组成新的基准值
                        highNibble = ((samples[i] & 0x0f) & 0xff);
                        lowNibble = ((samples[i + 1] & 0x0f) & 0xff);
                        int temp = ((highNibble << 4 | lowNibble) & 0xff);
                        if (temp != -1) {
                            baseValue = temp;
                        }
                        // Steps past the second marker, so the loop's own increment lands on the
                        // byte after the pair instead of reading the second marker again.
                        i++;
                    } else if (i == 0 && noFollowing) {
                        lowNibble = ((samples[i] & 0x0f) & 0xff);
                        int temp = ((highNibble << 4 | lowNibble) & 0xff);
                        if (temp != -1) {
                            baseValue = temp;
                        }
                        noFollowing = false;
                    }
                } else {
                    // 标记字节位于末尾，暂存其低4位
                    noFollowing = true;
                    // Reached when the marker is the last entry of samples. Its low nibble is kept
                    // as the high half of a future base, and noFollowing records that the pair is
                    // still open.
                    highNibble = ((samples[i] & 0x0f) & 0xff);
                }

            } else {
                // The high nibble is taken with a shift and a mask because the byte is signed. The
                // final & 0xff wraps a negative difference, so base 2 with offset 5 yields 253
                // rather than -3.
                buffer.add((baseValue - ((samples[i] >> 4) & 0x0f)) & 0xff);
                // A low nibble of 0xF means the byte carries only one sample, so a frame can yield
                // an odd number of samples.
                if (((samples[i] & 0x0f) & 0xff) != 0xf) {
                    buffer.add((baseValue - (samples[i] & 0x0f)) & 0xff);
                }
            }

        }
    }

    /**
     * Packs the buffers of the piece just received into pieceData, choosing the sources by its
     * runtime class, and sets the type, totalPackageCount, curPiecePackageCount and the PI flag.
     * Each branch copies into newly allocated arrays, so the delivered object keeps its values
     * when later pieces reallocate or overwrite the source buffers. The third array is set only
     * when its source is non-null; otherwise it stays null. Every source must be at least as long
     * as the copied length, or System.arraycopy throws.
     */
    private void fillPieceData(PieceData pieceData) {
        pieceData.setDataType(dataType);
        pieceData.setTotalNumber(totalPackageCount);
        pieceData.setCaseCount(curPiecePackageCount);
        // isExistPi comes from the low nibble of buf[1] in the 0xEC piece header.
        // receiveSpo2WaveFrame also forces it true before it requests the optional third wave
        // group.
        if (isExistPi) {
            pieceData.setSupportPI(1);
        } else {
            pieceData.setSupportPI(0);
        }
        int[] curSpo2Data = null;
        int[] curPrData = null;
        int[] curPiData = null;
        if (pieceData instanceof SpO2PieceData) {
            // Type 1 piece. The three channels come from curPieceSpo2Buffer, curPiecePrBuffer and
            // curPiecePiBuffer, filled in that order by receiveSpo2SampleFrame,
            // receivePrSampleFrame and receivePiWaveFrame.
            pieceData.setLength(curPieceLength);
            pieceData.setStartTime(curPieceStartTime);
            curSpo2Data = new int[curPieceLength];
            curPrData = new int[curPieceLength];
            System.arraycopy(curPieceSpo2Buffer, 0, curSpo2Data, 0, curPieceLength);
            System.arraycopy(curPiecePrBuffer, 0, curPrData, 0, curPieceLength);
            if (curPiecePiBuffer != null) {
                curPiData = new int[curPieceLength];
                System.arraycopy(curPiecePiBuffer, 0, curPiData, 0, curPieceLength);
            }
        } else if (pieceData instanceof PrPieceData) {
            // Type 3 piece. prBuffer, piBufferfor and IPBufferfor are filled by
            // receiveSpo2WaveFrameF, receivePrSampleFrameF and receivePiSampleFrame, and go into
            // the spo2, pr and pi slots respectively.
            pieceData.setLength(curPieceLength);
            pieceData.setStartTime(curPieceStartTime);
            curSpo2Data = new int[curPieceLength];
            curPrData = new int[curPieceLength];
            System.arraycopy(prBuffer, 0, curSpo2Data, 0, curPieceLength);
            System.arraycopy(piBufferfor, 0, curPrData, 0, curPieceLength);
            if (IPBufferfor != null) {
                curPiData = new int[curPieceLength];
                System.arraycopy(IPBufferfor, 0, curPiData, 0, curPieceLength);
            }
        } else if (pieceData instanceof WavePieceData) {
            // Type 4 piece. piBuffer, spo2Buffer0x21 and spo2WaveCBuffer hold the decoded groups
            // 1, 2 and 3 from receivePiFrame, receivePrFrame and receiveSpo2Frame.
            pieceData.setLength(curPieceLength);
            pieceData.setStartTime(curPieceStartTime);
            curSpo2Data = new int[curPieceLength];
            curPrData = new int[curPieceLength];
            System.arraycopy(piBuffer, 0, curSpo2Data, 0, curPieceLength);
            System.arraycopy(spo2Buffer0x21, 0, curPrData, 0, curPieceLength);
            if (spo2WaveCBuffer != null) {
                curPiData = new int[curPieceLength];
                System.arraycopy(spo2WaveCBuffer, 0, curPiData, 0, curPieceLength);
            }
        } else if (pieceData instanceof Spo2WavePieceData) {
            // Wave transfer uses spo2WavePckData and realWaveStartTime from the 0xD0 wave info
            // frame instead of the piece header fields. A null spo2WaveBuffer or prWaveBuffer
            // leaves that channel as a zero-filled array of spo2WavePckData entries, while a null
            // prwaveCBuffer leaves piData null.
            pieceData.setLength(spo2WavePckData);
            pieceData.setStartTime(realWaveStartTime);
            curSpo2Data = new int[spo2WavePckData];
            curPrData = new int[spo2WavePckData];
            if (spo2WaveBuffer != null) {
                System.arraycopy(spo2WaveBuffer, 0, curSpo2Data, 0, spo2WavePckData);
            }
            if (prWaveBuffer != null) {
                System.arraycopy(prWaveBuffer, 0, curPrData, 0, spo2WavePckData);
            }
            if (prwaveCBuffer != null) {
                curPiData = new int[spo2WavePckData];
                System.arraycopy(prwaveCBuffer, 0, curPiData, 0, spo2WavePckData);
            }
        }
        pieceData.setSpo2Data(curSpo2Data);
        pieceData.setPrData(curPrData);
        pieceData.setPiData(curPiData);
    }

    /**
     * Reports the end of the wave delete chain started from the 0xEF handler or
     * finishPieceTransfer, after stopping timers and removing callbacks. It is given the 0xD1
     * frame, so deleteBuffer[2] is the second payload byte. Zero calls the success methods of both
     * communicateCallback and deleteDataCallback; any other value calls their failure methods,
     * with code 1 for deleteDataCallback.
     */
    private void handleDeleteResult(byte[] deleteBuffer) {
        stopResponseTimer();
        stopIdleTimer();
        removeCallback();
        if (deleteBuffer[2] == 0) {
            if (communicateCallback != null) {
                communicateCallback.onDeleteSuccess();
            }
            if (deleteDataCallback != null) {
                deleteDataCallback.onSuccess();
            }
        } else {
            if (communicateCallback != null) {
                communicateCallback.onDeleteFail();
            }
            if (deleteDataCallback != null) {
                deleteDataCallback.onFail(1);
            }
        }
    }

    /**
     * Called when the last piece of the current type has been delivered, that is, when
     * lastPieceFlag is non-zero. With ValberiaSdk.isDelete set, it asks the device to delete piece
     * data and keeps the timeout running, leaving the outcome to the 0xED frame with sub-type
     * 0x7f. Otherwise it ends the exchange. callbackNextData runs after either branch, so the
     * delete request has already been sent when listeners are told to move on.
     */
    private void continueSync() {
        if (ValberiaSdk.isDelete) {
            sendCommand(CommandBuilder.deletePieceData());
            nextReqCmd = 0x9D7F7F;
            startTimeout(communicateCallback);
        } else {
            stopResponseTimer();
            stopIdleTimer();
            removeCallback();
        }
        callbackNextData();
    }

    /**
     * Moves a sync (initCmd 3) on to the next kind of stored data, using the masks that the 0xEF
     * frame stored in curChooseData and curChooseType. It is reached from the 0xEF handler and
     * from an accepted verify code in the 0xFF handler. With curChooseData non-zero, storage info
     * for its first selected kind is requested and handled by the 0xE0 case. With it zero, wave
     * info is requested according to curChooseType and handled by the 0xD0 case.
     */
    private void resumeTransfer() {
        if (curChooseData != 0) {
            // Once dataType is SPO2_WAVE_PIECE, meaning wave transfer has already been chosen, a
            // non-zero curChooseData ends the sync here instead of restarting the stored-data
            // requests.
            if (dataType == DataType.SPO2_WAVE_PIECE) {
                stopResponseTimer();
                stopIdleTimer();
                removeCallback();
                callbackSyncEnd();
                return;
            }
            // Bits are tested in the priority order 0x01, 0x02, 0x04, 0x40, which map to storage
            // info indexes 0, 1, 2 and 6. For example, curChooseData 0x06 sends index 1, and a
            // value with none of these bits, such as 0x08, sends nothing.
            if ((curChooseData & 0x01) == 0x01) {
                nextReqCmd = 0x900100;
                startTimeout(communicateCallback);
                sendCommand(CommandBuilder.requestStorageInfo(0));
            } else {
                if ((curChooseData & 0x02) == 0x02) {
                    sendCommand(CommandBuilder.requestStorageInfo(1));
                    nextReqCmd = 0x900101;
                    startTimeout(communicateCallback);
                } else if ((curChooseData & 0x04) == 0x04) {
                    sendCommand(CommandBuilder.requestStorageInfo(2));
                    nextReqCmd = 0x930100;
                    startTimeout(communicateCallback);
                } else if ((curChooseData & 0x40) == 0x40) {
                    nextReqCmd = 0x900106;
                    startTimeout(communicateCallback);
                    sendCommand(CommandBuilder.requestStorageInfo(6));
                }
            }
        } else {
            // 采数据
            if (curChooseType != 0) {
                // Any dataType other than the three piece kinds and POINT_DATA, including the
                // initial 0, starts wave transfer. If one of those stored kinds is already set,
                // the sync ends instead.
                if (dataType != DataType.SPO2_PIECE && dataType != DataType.PR_PIECE && dataType != DataType.WAVE_PIECE
                        && dataType != DataType.POINT_DATA) {
                    dataType = DataType.SPO2_WAVE_PIECE;
                    // Bit 0x01 requests wave info 0; otherwise bit 0x02 requests wave info 1. With
                    // neither bit set, dataType still becomes SPO2_WAVE_PIECE but nothing is sent.
                    if ((curChooseType & 0x01) == 0x01) {
                        nextReqCmd = 0xA00100;
                        startTimeout(communicateCallback);
                        sendCommand(CommandBuilder.requestWaveInfo(0));
                    } else if ((curChooseType & 0x02) == 0x02) {
                        nextReqCmd = 0xA00101;
                        startTimeout(communicateCallback);
                        sendCommand(CommandBuilder.requestWaveInfo(1));
                    }
                } else {
                    stopResponseTimer();
                    stopIdleTimer();
                    callbackSyncEnd();
                    removeCallback();
                }
            }
        }
    }

    /**
     * Delivers the assembled wave buffers as one Spo2WavePieceData. With ValberiaSdk.isDelete set,
     * it then deletes wave data starting from group 0, and the reply continues in the 0xD1 delete
     * chain; otherwise the exchange ends. callbackNextData runs last in both branches.
     */
    private void finishPieceTransfer() {
        Spo2WavePieceData pieceData = new Spo2WavePieceData();
        fillPieceData(pieceData);
        callbackPieceData(pieceData);
        if (ValberiaSdk.isDelete) {
            sendCommand(CommandBuilder.deleteWaveData(0));
            nextReqCmd = 0xA00100;
            startTimeout(communicateCallback);
        } else {
            stopResponseTimer();
            stopIdleTimer();
            removeCallback();
        }
        callbackNextData();
    }

    /**
     * 清空接收队列并停止接收线程
     */
    @Override
    public void stopResponseTimer() {
        // Clears receiveQueue so bytes of a partly read frame cannot be taken as the next header,
        // then signals the thread to stop. stopReceive only clears a flag: the thread leaves
        // readBytes and run at its next isRun check, which is why every read in run is followed by
        // an isRun test. Setting receiveThread to null lets onDataReceived start a fresh thread
        // for the next reply.
        if (receiveQueue != null) {
            receiveQueue.clear();
        }
        if (receiveThread != null) {
            receiveThread.stopReceive();
            receiveThread = null;
        }
    }

    /**
     * 设置身高,体重,步频
     */
    @Override
    public void setCalorie(int height, int weight, SystemParameter.StepsSensitivity sensitivity,
                  SetCalorieCallback callback) {
        // Stores the callback and marks the operation with initCmd 11, so a 0xF0 failure frame is
        // routed to setCalorieCallback. Height, weight and sensitivity go out in one command. The
        // result comes back as a 0xFB frame, where a first payload byte of 0 calls onSuccess and
        // anything else calls onFail(1). A null callback leaves any earlier setCalorieCallback in
        // place.
        if (isCommunicating) {
            return;
        }
        if (callback != null) {
            setCalorieCallback = new WeakReference<SetCalorieCallback>(callback).get();
        }
        initCmd = 11;
        nextReqCmd = 0x8B010B;
        startTimeout(setCalorieCallback);
        sendCommand(CommandBuilder.setCalorie(height, weight, sensitivity));
    }

    // 设置设备定时计步时间间隔
    @Override
    public void setStepsTime(int period, int hour, SetStepsTimeCallback callback) {
        // Same pattern with initCmd 8. The 0xF4 frame carries the result, and a 0xF0 frame reaches
        // setStepsTimeCallback.onFail. period and hour are passed to CommandBuilder without checks
        // here.
        if (isCommunicating) {
            return;
        }
        if (callback != null) {
            setStepsTimeCallback = new WeakReference<SetStepsTimeCallback>(
                    callback).get();
        }
        initCmd = 8;
        nextReqCmd = 0x840104;
        startTimeout(setStepsTimeCallback);
        sendCommand(CommandBuilder.setStepsTime(period, hour));
    }

    @Override
    public void setHeight(int height, SetHeightCallback callback) {
        // Uses initCmd 10. The reply is the 0xFA frame, whose byte after the header decides
        // between onSuccess and onFail(1).
        if (isCommunicating) {
            return;
        }
        if (callback != null) {
            setHeightCallback = new WeakReference<SetHeightCallback>(callback)
                    .get();
        }
        initCmd = 10;
        nextReqCmd = 0x8A010A;
        startTimeout(setHeightCallback);
        sendCommand(CommandBuilder.setHeight(height));
    }

    /**
     * 设置计步体重
     *
     * @param weight   体重
     * @param callback 回调接口
     */
    @Override
    public void setWeight(int weight, SetWeightCallback callback) {
        // Uses initCmd 9. The 0xF5 frame completes it, and a 0xF0 frame is routed to
        // setWeightCallback.
        if (isCommunicating) {
            return;
        }
        if (callback != null) {
            setWeightCallback = new WeakReference<SetWeightCallback>(callback)
                    .get();
        }
        initCmd = 9;
        nextReqCmd = 0x850105;
        startTimeout(setWeightCallback);
        sendCommand(CommandBuilder.setWeight(weight));
    }

    @Override
    public void setStorageMode(SystemParameter.StorageMode mode, StorageModeCallback callback) {
        // Resets dataType to 0 and sets both curReqCmd and nextReqCmd to 0x8F0107. curReqCmd is
        // what the 0xFF acknowledgement handler checks, so this value routes the acknowledgement
        // to storageModeCallback: a zero result byte calls onSuccess and any other calls
        // onFail(1). initCmd 0 routes a 0xF0 failure to the same callback.
        if (isCommunicating) {
            return;
        }
        if (callback != null) {
            storageModeCallback = (new WeakReference<StorageModeCallback>(
                    callback).get());
        }
        dataType = 0;
        initCmd = 0;
        curReqCmd = 0x8F0107;
        nextReqCmd = 0x8F0107;
        startTimeout(storageModeCallback);
        sendCommand(CommandBuilder.setStorageMode(mode));
    }

    @Override
    public void cancelConnect(CancelConnectCallback callback) {
        // Unlike the other operations, it does not check isCommunicating, so it can be issued
        // during an exchange. curReqCmd 0x0E together with initCmd 0x0D (13) makes the 0xFF
        // acknowledgement call cancelConnectCallback, and success is reported only while
        // connection is non-null. Without a callback, no timeout is started.
        if (callback != null) {
            cancelConnectCallback = (new WeakReference<CancelConnectCallback>(
                    callback).get());
        }
        sendCommand(CommandBuilder.cancelConnect());
        initCmd = 0x0D;
        curReqCmd = 0x0E;
        nextReqCmd = 0x09;
        if (cancelConnectCallback != null) {
            startTimeout(cancelConnectCallback);
        }
    }

    /**
     * 删除设备数据
     */
    @Override
    public void deleteData(DeleteDataCallback callback) {
        // Sets initCmd 6 and isDeleteData, so the 0xEF handler treats its frame as part of a
        // delete. When ValberiaSdk.getIsCheckDevice() is true, the delete request goes out
        // directly. Otherwise the device info chain runs first (0xF1, then 0xF2 with the protocol
        // version). startResponseTimer then fails with 0xFF for versions below 11, or asks for the
        // storage mode, whose 0xFE 0x07 reply picks the delete path.
        if (isCommunicating) {
            return;
        }
        if (callback != null) {
            deleteDataCallback = new WeakReference<DeleteDataCallback>(
                    callback).get();
        }
        isDeleteData = true;
        initCmd = 6;
        if (ValberiaSdk.getIsCheckDevice()) {
            nextReqCmd = 0x9F0100;
            startTimeout(deleteDataCallback);
            sendCommand(CommandBuilder.requestDelete());
        } else {
            nextReqCmd = 0x820102;
            startTimeout(deleteDataCallback);
            sendCommand(CommandBuilder.requestDeviceInfo());
        }
    }

    // 获取设备版本号
    @Override
    public void getFirmwareVersion(GetFirmwareVersionCallback callback) {
        // Reuses the device info chain: the 0xF1 reply triggers a firmware info request, and the
        // 0xF2 handler, seeing initCmd 15, parses a version string instead of a protocol version.
        // initCmd 15 has no entry in the 0xF0 failure mapping, so a failure frame does not reach
        // this callback. The timeout is started only when a callback exists.
        if (isCommunicating) {
            return;
        }
        if (callback != null) {
            getFirmwareVersionCallback = new WeakReference<GetFirmwareVersionCallback>(
                    callback).get();
        }
        sendCommand(CommandBuilder.requestDeviceInfo());
        nextReqCmd = 0x820102;
        initCmd = 15;
        if (getFirmwareVersionCallback != null) {
            startTimeout(getFirmwareVersionCallback);
        }
    }

    /**
     * 读取设备存储模式
     */
    @Override
    public void getStorageMode(GetStorageModeCallback callback) {
        // initCmd 1 makes the 0xFE frame with sub-type 0x07 call getStorageModeCallback.onSuccess
        // with the low 7 bits of its result byte. It also routes a 0xF0 frame to the same
        // callback's onFail.
        if (isCommunicating) {
            return;
        }
        if (callback != null) {
            getStorageModeCallback = new WeakReference<GetStorageModeCallback>(
                    callback).get();
        }
        initCmd = 1;
        nextReqCmd = 0x8E0107;
        startTimeout(getStorageModeCallback);
        sendCommand(CommandBuilder.requestStorageMode());
    }

    /**
     * 读取原始数据
     */
    @Override
    public void startOriginalData(OriginalDataCallback callback) {
        // initCmd 12 runs the device info chain. startResponseTimer then sends
        // requestRealtime(0x02) and schedules OriginalDataTask only for protocol version 11 or
        // above, because the branch for older versions has no case for 12. Data frames arrive as
        // 0xEB with sub-type 0x02 and are passed to onOriginalData.
        if (isCommunicating) {
            return;
        }
        if (callback != null) {
            originalDataCallback = new WeakReference<OriginalDataCallback>(callback)
                    .get();
        }
        initCmd = 12;
        sendCommand(CommandBuilder.requestDeviceInfo());
        nextReqCmd = 0x820102;
        startTimeout(originalDataCallback);
    }

    /**
     * 开启实时数据传输
     */
    @Override
    public void startRealtime(RealtimeCallback callback) {
        // isRealtimeRunning is set before the command goes out and is cleared by the 0xEB end
        // frame, so a second call before that frame arrives is ignored. initCmd 4 makes
        // startResponseTimer send requestRealtime(0), then requestRealtime(1), and schedule a
        // periodic wave task. Wave and SpO2 values then arrive as 0xEB sub-types 0x00 and 0x01.
        if (isCommunicating) {
            return;
        }
        if (isRealtimeRunning) {
            return;
        }
        if (callback != null) {
            realtimeCallback = new WeakReference<RealtimeCallback>(callback)
                    .get();
        }
        isRealtimeRunning = true;
        initCmd = 4;
        sendCommand(CommandBuilder.requestDeviceInfo());
        nextReqCmd = 0x820102;
        startTimeout(realtimeCallback);
    }

    /**
     * 开启实时血氧传输
     */
    @Override
    public void startRealtimeSpo2(RealtimeSpO2Callback callback) {
        // Unlike startRealtime, it neither checks nor sets isRealtimeRunning. initCmd 7 makes
        // startResponseTimer send requestRealtime(0x01), start the idle timer and schedule an SpO2
        // task. Values arrive as 0xEB sub-type 0x01 frames and are passed to onRealtimeSpo2Data.
        if (isCommunicating) {
            return;
        }
        if (callback != null) {
            realtimeSpO2Callback = new WeakReference<RealtimeSpO2Callback>(
                    callback).get();
        }
        initCmd = 7;
        sendCommand(CommandBuilder.requestDeviceInfo());
        nextReqCmd = 0x820102;
        startTimeout(realtimeSpO2Callback);
    }

    /**
     * 将接收到的bytes数据放入队列，由ReceiveThread解析
     */
    @Override
    public void onDataReceived(byte[] bytes) {
        // Each byte is offered to the queue one at a time. A frame split across two notifications
        // is therefore reassembled by readBytes, which keeps waiting for the missing bytes. Bytes
        // are queued before the thread check, so a newly created thread finds them waiting. With a
        // null receiveQueue the bytes are dropped.
        if (receiveQueue != null) {
            for (int i = 0; i < bytes.length; i++) {
                receiveQueue.offer(bytes[i]);
            }
        }
        if (receiveThread == null) {
            receiveThread = new ReceiveThread(receiveQueue);
            receiveThread.start();
        }
    }

    @Override
    public void cancelIdleTimer() {
        // Nulling idleTimer after cancelling matters because startIdleTimer schedules a new timer
        // only while the field is null. The 0xEB SpO2 handler calls this on each value frame,
        // cancelling the idle task that startResponseTimer started for initCmd 7.
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    @Override
    public void release() {
        // Stops the idle timer, the periodic realtime task, and the receive thread with its queue
        // before the base class releases its own resources.
        cancelIdleTimer();
        stopRealtimeTimer();
        stopResponseTimer();
        super.release();
    }

    /**
     * 结束实时数据传输
     */
    @Override
    public void stopRealtime() {
        // Sends requestRealtime(127) and leaves isRealtimeRunning set; the 0xEB frame with
        // sub-type 0x7f clears it and reports the end. The timeout is bound to realtimeCallback or
        // realtimeSpO2Callback according to initCmd. No timeout is started when initCmd is neither
        // 4 nor 7.
        if (isCommunicating) {
            return;
        }
        sendCommand(CommandBuilder.requestRealtime(127));
        nextReqCmd = 0x9B017F;
        if (initCmd == 4) {
            startTimeout(realtimeCallback);
        } else if (initCmd == 7) {
            startTimeout(realtimeSpO2Callback);
        }
    }

    /**
     * Cancels the periodic task scheduled by startResponseTimer. Nulling the field is what lets a
     * later start schedule a new task, because startResponseTimer returns early while
     * realtimeTimer is non-null.
     */
    public void stopRealtimeTimer() {
        if (realtimeTimer != null) {
            realtimeTimer.cancel();
            realtimeTimer = null;
        }
    }

    /**
     * Consumes receiveQueue and parses frames. run reads one header byte into buf[0], and each
     * case reads its payload starting at buf[1], so the byte indexes in the handlers count the
     * header as index 0. The thread runs until stopReceive clears isRun.
     */
    public class ReceiveThread extends Thread {

        private ConcurrentLinkedQueue<Byte> queue = null;
        /**
         * Set in the constructor so the thread runs as soon as it starts. Every readBytes loop
         * checks it, so a stop request ends a wait for bytes that never come.
         */
        private boolean isRun = false;

        /**
         * Reused for every frame. The longest read fills indexes 0 to 29, so bytes past the
         * current frame's length are left over from earlier frames and must not be read.
         */
        private byte[] buf = new byte[128];

        public ReceiveThread(ConcurrentLinkedQueue<Byte> queue) {
            this.queue = queue;
            isRun = true;

        }

        /**
         * 停止接收数据线程
         */
        public void stopReceive() {
            isRun = false;
        }

        // 从队列读取length个字节，队列为空时等待数据到达
        public void readBytes(byte[] buffer, int startIndex, int length) {

            // Busy-waits without sleeping: on an empty queue the index is decremented, so the same
            // slot is retried until a byte arrives or isRun turns false. For example,
            // readBytes(buf, 1, 13) fills buf[1] to buf[13]. When stopped early, the remaining
            // slots keep old values, which is why callers return after checking isRun.
            for (int i = startIndex; i < length + startIndex && isRun; i++) {
                if (queue != null && !queue.isEmpty()) {
                    buffer[i] = queue.poll();
                } else {
                    i--;
                }
            }


        }

        @Override
        public void run() {
            // When the queue is empty, the loop spins on the isEmpty check. Header values above
            // 0x7F are negative as Java bytes, hence the (byte) casts on the case labels. An
            // unknown header falls to default and only that byte is discarded, so its payload
            // bytes are then read as headers one by one.
            while (isRun) {
                if (queue != null && !queue.isEmpty()) {
                    readBytes(buf, 0, 1);
                    if (!isRun) {
                        return;
                    }
                    switch (buf[0]) {
                        // Wave info header with 13 payload bytes. The low 3 bits of buf[1] give
                        // the wave group. Groups 0, 1 and 4 each allocate a buffer of
                        // spo2WavePckData entries and request frame 0; those frames arrive as
                        // 0xD2, 0xD3 and 0xD7 respectively. Any other group value sends nothing.
                        case (byte) 0xD0: {
                            // 波形数据信息
                            readBytes(buf, 1, 13);
                            if (!isRun) {
                                return;
                            }
                            int waveType = buf[1] & 0x07;
                            realWaveStartTime = DataParser2.parseWaveStartTime(buf);
                            if (waveType == 0 || (curChooseType & 0x01) != 0x01) {
                                // Sample count in three 7-bit bytes, low first: buf[10] 0x10 and
                                // buf[11] 0x01 give 16 + 128 = 144. It is refreshed for group 0,
                                // or whenever bit 0x01 of curChooseType is clear; otherwise groups
                                // 1 and 4 keep the count read for group 0.
                                spo2WavePckData = (buf[10] & 0x7f) | (buf[11] & 0x7f) << 7
                                        | (buf[12] & 0x7f) << 14;
                            }
                            // A count of zero leaves nothing to fetch, so the sync ends here
                            // before any buffer is allocated.
                            if (spo2WavePckData == 0) {
                                stopResponseTimer();
                                stopIdleTimer();
                                callbackSyncEnd();
                                removeCallback();
                                break;
                            }
                            if (waveType == 0) {
                                prWaveBuffer = new int[spo2WavePckData];
                                sendCommand(CommandBuilder.requestPrWaveData(0, 0));
                                nextReqCmd = 0xA20100;
                                startTimeout(communicateCallback);
                            } else if (waveType == 1) {
                                spo2WaveBuffer = new int[spo2WavePckData];
                                sendCommand(CommandBuilder.requestSpo2WaveData(0, 0));
                                nextReqCmd = 0xA30100;
                                startTimeout(communicateCallback);
                            } else if (waveType == 4) {
                                prwaveCBuffer = new int[spo2WavePckData];
                                sendCommand(CommandBuilder.requestWaveCData(0, 0));
                                nextReqCmd = 0xA60100;
                                startTimeout(communicateCallback);
                            }
                            break;
                        }
                        // Delete wave data reply with 3 payload bytes; buf[1] selects the step and
                        // curChooseType decides it. For 0, bit 0x02 deletes group 1. Otherwise,
                        // for 0, 1 and 2, bit 0x10 deletes group 4 unless bit 0x08 is set, or for
                        // 0 and 1 unless bit 0x04 is set. For 3, bit 0x10 alone decides. For 4,
                        // and when nothing applies and no blocking bit is set, handleDeleteResult
                        // reports buf[2]. With curChooseType 0x12, 0 sends group 1, then 1 sends
                        // group 4, then 4 reports.
                        case (byte) 0xD1: {
                            // 删除波形数据的响应
                            readBytes(buf, 1, 3);
                            if (!isRun) {
                                return;
                            }
                            if (buf[1] == 0) {
                                if ((curChooseType & 0x02) == 0x02) {
                                    sendCommand(CommandBuilder.deleteWaveData(1));
                                    nextReqCmd = 0xA10101;
                                    startTimeout(communicateCallback);
                                } else if ((curChooseType & 0x04) != 0x04 && (curChooseType & 0x08) != 0x08) {
                                    if ((curChooseType & 0x10) == 0x10) {
                                        sendCommand(CommandBuilder.deleteWaveData(4));
                                        nextReqCmd = 0xA10104;
                                        startTimeout(communicateCallback);
                                    } else {
                                        handleDeleteResult(buf);
                                    }
                                }
                            } else if (buf[1] == 1) {
                                if ((curChooseType & 0x04) != 0x04 && (curChooseType & 0x08) != 0x08) {
                                    if ((curChooseType & 0x10) == 0x10) {
                                        sendCommand(CommandBuilder.deleteWaveData(4));
                                        nextReqCmd = 0xA10104;
                                        startTimeout(communicateCallback);
                                    } else {
                                        handleDeleteResult(buf);
                                    }
                                }
                            } else if (buf[1] == 2) {
                                if ((curChooseType & 0x08) != 0x08) {
                                    if ((curChooseType & 0x10) == 0x10) {
                                        sendCommand(CommandBuilder.deleteWaveData(4));
                                        nextReqCmd = 0xA10104;
                                        startTimeout(communicateCallback);
                                    } else {
                                        handleDeleteResult(buf);
                                    }
                                }
                            } else if (buf[1] == 3) {
                                if ((curChooseType & 0x10) == 0x10) {
                                    sendCommand(CommandBuilder.deleteWaveData(4));
                                    nextReqCmd = 0xA10104;
                                    startTimeout(communicateCallback);
                                }
                            } else if (buf[1] == 4) {
                                handleDeleteResult(buf);
                            }
                            break;
                        }
                        // Wave frames with 19 payload bytes for groups 0, 1 and 4 (headers 0xD2,
                        // 0xD3 and 0xD7). startTimeout runs as soon as the header is seen, before
                        // the payload is read, and the frame is handed to the receive method,
                        // which indexes by wavere.
                        case (byte) 0xD2:
                            startTimeout(communicateCallback);
                            readBytes(buf, 1, 19);
                            if (!isRun) {
                                return;
                            }
                            receivePrWaveFrame(buf);
                            break;
                        case (byte) 0xD3:
                            startTimeout(communicateCallback);
                            readBytes(buf, 1, 19);
                            if (!isRun) {
                                return;
                            }
                            receiveSpo2WaveFrame(buf);
                            break;
                        case (byte) 0xD7:
                            startTimeout(communicateCallback);
                            readBytes(buf, 1, 19);
                            if (!isRun) {
                                return;
                            }
                            receivePrWaveCFrame(buf);
                            break;
                        case (byte) 0xE0: {
                            // 读取设备数据存储信息
                            readBytes(buf, 1, 1);
                            if (!isRun) {
                                return;
                            }
                            // Only storage index 6 has the longer 13-byte tail; other indexes
                            // carry 5 more bytes. The first payload byte is read on its own so
                            // that its low 3 bits can pick the length before the rest is read.
                            if ((buf[1] & 0x07) == 0x06) {
                                readBytes(buf, 2, 13);
                                if (!isRun) {
                                    return;
                                }
                                // Record count in two 7-bit bytes, low first: buf[2] 0x05 and
                                // buf[3] 0x02 give 5 + 256 = 261. With initCmd 2 the count is only
                                // reported. During a sync (initCmd 3), zero ends the sync and any
                                // other value requests piece info; the 0xFE sub-type 0x06 handler
                                // then sets waveChooseType and asks for the piece config.
                                int totalCount = ((buf[2] & 0x7f) | (buf[3] & 0x7f) << 7) & 0xFFFF;
                                totalPackageCount = totalCount;
                                if (initCmd == 2) {
                                    stopIdleTimer();
                                    stopResponseTimer();
                                    removeCallback();
                                    if (dataStorageInfoCallback != null) {
                                        dataStorageInfoCallback.onSuccess(SystemParameter.DataStorageInfo.PIECESPO2DATAINFO, totalCount);
                                    }
                                } else if (initCmd == 3) {
                                    if (totalPackageCount == 0) {
                                        stopResponseTimer();
                                        stopIdleTimer();
                                        callbackSyncEnd();
                                        removeCallback();
                                    } else {
                                        nextReqCmd = 0x8E0106;
                                        startTimeout(communicateCallback);
                                        sendCommand(CommandBuilder.requestPieceInfo());
                                    }
                                }
                            } else {
                                readBytes(buf, 2, 5);
                                if (!isRun) {
                                    return;
                                }
                                int totalCount = ((buf[2] & 0x7f) | (buf[3] & 0x7f) << 7) & 0xFFFF;
                                if (initCmd == 2) {
                                    stopIdleTimer();
                                    stopResponseTimer();
                                    removeCallback();
                                    if (dataStorageInfoCallback != null) {
                                        dataStorageInfoCallback.onSuccess(SystemParameter.DataStorageInfo.POINTDATAINFO, totalCount);
                                    }
                                } else if (initCmd == 3) {
                                    if (totalCount == 0) {
                                        stopResponseTimer();
                                        stopIdleTimer();
                                        callbackSyncEnd();
                                        removeCallback();
                                    } else {
                                        // The low 3 bits of buf[1] choose the record kind: 0 is
                                        // point data, 1 is day steps and 2 is five-minute steps.
                                        // Each kind resets its list and requests the first batch.
                                        // Other kinds send nothing.
                                        int payloadType = buf[1] & 0x07;
                                        if (payloadType == 0x00) {
                                            totalPointCount = totalCount;
                                            if (totalPointCount > 0) {
                                                step10PointList = new ArrayList<SpO2PointData>();
                                                dataType = DataType.POINT_DATA;
                                                sendCommand(CommandBuilder.requestPointData(0));
                                                nextReqCmd = 0x910100;
                                                startTimeout(communicateCallback);
                                            }
                                        } else if (payloadType == 0x01) {
                                            totalDayStepCount = totalCount;
                                            if (totalDayStepCount > 0) {
                                                dayStepList = new ArrayList<DayStepsData>();
                                                sendCommand(CommandBuilder.requestDaySteps(0));
                                                nextReqCmd = 0x920100;
                                                startTimeout(communicateCallback);
                                            }
                                        } else if (payloadType == 0x02) {
                                            totalStepNewDataPointCount = totalCount;
                                            if (totalStepNewDataPointCount > 0) {
                                                stepNewDataList = new ArrayList<FiveMinStepsData>();
                                                sendCommand(CommandBuilder.requestFiveMinSteps(1));
                                                nextReqCmd = 0x900102;
                                                startTimeout(communicateCallback);
                                            }
                                        }
                                    }
                                }

                            }
                            break;
                        }
                        // Point data frame with 10 payload bytes. The low nibble of buf[1] numbers
                        // the frame 0 to 9 within a batch of ten, count holds the number expected
                        // next, and bit 0x40 marks the last frame. Frames whose buf[1] is 0x7e or
                        // 0x7f are skipped entirely.
                        case (byte) 0xE1: {
                            // 点数据
                            readBytes(buf, 1, 10);
                            if (!isRun) {
                                return;
                            }
                            if (buf[1] != 0x7e && buf[1] != 0x7f) {
                                SpO2PointData item = DataParser2.parsePointData(buf);
                                step10PointList.add(item);
                                // count is left at 10 after a full batch or a resend request, so
                                // the first frame after that starts the check again from 0.
                                if (count == 0x0a) {
                                    count = 0x00;
                                }

                                if (count == (buf[1] & 0x0f)) {
                                    count++;
                                    // After ten in-order frames without the last-frame bit, the
                                    // next batch is requested with argument 1.
                                    if (count == 0x0a && (buf[1] & 0x40) == 0) {
                                        nextReqCmd = 0x910100;
                                        startTimeout(communicateCallback);
                                        sendCommand(CommandBuilder.requestPointData(1));

                                    } else if ((buf[1] & 0x40) != 0) {
                                        // On the last frame the device is answered with 0x7f when
                                        // ValberiaSdk.isDelete is set, and with 0x7e otherwise.
                                        // The thread then sleeps 500 ms before moving on: bit 0x02
                                        // of curChooseData asks for storage index 1, else bit 0x04
                                        // asks for index 2, else the sync ends. The list is
                                        // delivered in every branch.
                                        if (ValberiaSdk.isDelete) {
                                            sendCommand(CommandBuilder.requestPointData(0x7f));
                                        } else {
                                            sendCommand(CommandBuilder.requestPointData(0x7e));
                                        }
                                        delay(500);
                                        count = 0x00;
                                        if ((curChooseData & 0x02) == 0x02) {
                                            sendCommand(CommandBuilder.requestStorageInfo(1));
                                            nextReqCmd = 0x900101;
                                            startTimeout(communicateCallback);
                                            callbackPointData(step10PointList);
                                        } else if ((curChooseData & 0x04) == 0x04) {
                                            sendCommand(CommandBuilder.requestStorageInfo(2));
                                            nextReqCmd = 0x930100;
                                            startTimeout(communicateCallback);
                                            callbackPointData(step10PointList);
                                        } else {
                                            callbackPointData(step10PointList);
                                            stopResponseTimer();
                                            stopIdleTimer();
                                            removeCallback();
                                            callbackNextData();
                                            if (ValberiaSdk.isDelete && communicateCallback != null) {
                                                communicateCallback.onDeleteSuccess();
                                            }
                                        }

                                    }
                                } else {
                                    // 包序号不符，清空缓存后请求重发
                                    delay(100);
                                    if (queue != null) {
                                        queue.clear();
                                    }
                                    // Removes count + 1 entries: the count in-order frames of this
                                    // batch plus the out-of-order one just added. For example,
                                    // with count 3 and a frame numbered 5, four entries are
                                    // dropped. count becomes 10, so the frames received next are
                                    // checked from 0.
                                    for (int i = 0; i <= count; i++) {
                                        step10PointList.remove(step10PointList.size() - 1);
                                    }
                                    count = 0x0a;
                                    nextReqCmd = 0x910100;
                                    startTimeout(communicateCallback);
                                    sendCommand(CommandBuilder.requestPointData(2));
                                }
                            }
                            break;
                        }
                        case (byte) 0xE2: {
                            // 读取设备一天所有步数
                            startTimeout(communicateCallback);
                            readBytes(buf, 1, 10);
                            if (!isRun) {
                                return;
                            }
                            // Same batch and sequence rules as the 0xE1 point data frames, applied
                            // to dayStepList. startTimeout is called before the read. The last
                            // frame moves on to storage index 2 when bit 0x04 of curChooseData is
                            // set, and a mismatch waits 500 ms rather than 100 before asking for a
                            // resend.
                            if (buf[1] != 0x7e && buf[1] != 0x7f) {
                                DayStepsData item = DataParser2.parseDaySteps(buf);
                                dayStepList.add(item);
                                if (count == 0x0a) {
                                    count = 0x00;
                                }

                                if (count == (buf[1] & 0x0f)) {
                                    count++;
                                    if (count == 0x0a && (buf[1] & 0x40) == 0) {
                                        sendCommand(CommandBuilder.requestDaySteps(1));
                                        nextReqCmd = 0x920100;
                                        startTimeout(communicateCallback);
                                    } else if ((buf[1] & 0x40) != 0) {
                                        if (ValberiaSdk.isDelete) {
                                            sendCommand(CommandBuilder.requestDaySteps(0x7f));
                                        } else {
                                            sendCommand(CommandBuilder.requestDaySteps(0x7e));
                                        }
                                        delay(500);
                                        count = 0x00;
                                        if ((curChooseData & 0x04) == 0x04) {
                                            nextReqCmd = 0x930100;
                                            startTimeout(communicateCallback);
                                            sendCommand(CommandBuilder.requestStorageInfo(2));
                                            callbackDayStepsData(dayStepList);
                                        } else {
                                            callbackDayStepsData(dayStepList);
                                            stopResponseTimer();
                                            stopIdleTimer();
                                            removeCallback();
                                            callbackNextData();
                                            if (ValberiaSdk.isDelete && communicateCallback != null) {
                                                communicateCallback.onDeleteSuccess();
                                            }
                                        }
                                    }
                                } else {
                                    delay(500);
                                    if (queue != null) {
                                        queue.clear();
                                    }
                                    // Drops the count frames accepted in this batch plus the
                                    // mismatched one, as in the point data handler.
                                    for (int i = 0; i <= count; i++) {
                                        dayStepList.remove(dayStepList.size() - 1);
                                    }
                                    count = 0x0a;
                                    sendCommand(CommandBuilder.requestDaySteps(2));
                                    nextReqCmd = 0x920100;
                                    startTimeout(communicateCallback);
                                }
                            }
                            break;
                        }
                        case (byte) 0xE3: {
                            // 五分钟步数数据头
                            stepNewData = new FiveMinStepsData();
                            readBytes(buf, 1, 8);
                            if (!isRun) {
                                return;
                            }
                            // 数据包中年份从2000开始
                            int year = (buf[1] & 0x7f) + 2000;
                            int month = buf[2] & 0x0f;
                            int day = buf[3] & 0x1f;
                            // Record length in two 7-bit bytes. The buffer holds two shorts per
                            // unit, so a length of 288 gives 576 entries, filled 6 per 0xE4 frame
                            // over 96 frames.
                            int length = (buf[6] & 0x7f | (buf[7] & 0x7f) << 7) & 0xFFFF;
                            stepNewData.setYear(year);
                            stepNewData.setMonth(month);
                            stepNewData.setDay(day);
                            stepNewData.setLength(length);
                            stepFiveDataBean = new short[length * 2];
                            sendCommand(CommandBuilder.requestFiveMinStepsData(0));
                            nextReqCmd = 0x940100;
                            startTimeout(communicateCallback);
                            break;
                        }
                        case (byte) 0xE4: {
                            // 五分钟步数数据
                            readBytes(buf, 1, 16);
                            if (!isRun) {
                                return;
                            }
                            if (buf[1] != 0x7e && buf[1] != 0x7f) {
                                short[] shorts = DataParser2.parseFiveMinSteps(buf);
                                if (count == 0x0a) {
                                    count = 0x00;
                                }
                                // Values are stored before the sequence check, 6 per frame
                                // starting at wavere * 6, and the final frame stops at the end of
                                // the array. A frame that fails the check is still written, at a
                                // slot that resent frames later overwrite because wavere is rolled
                                // back.
                                if (stepFiveDataBean != null && (wavere + 1) * 6 < stepFiveDataBean.length) {
                                    for (int i = wavere * 6; i < (wavere + 1) * 6; i++) {
                                        stepFiveDataBean[i] = shorts[i - (wavere * 6)];
                                    }
                                } else if (stepFiveDataBean != null) {
                                    for (int i = wavere * 6; i < stepFiveDataBean.length; i++) {
                                        stepFiveDataBean[i] = shorts[i - (wavere * 6)];
                                    }
                                }
                                if (count == (buf[1] & 0x0f)) {
                                    count++;
                                    wavere++;
                                    if (count == 0x0a && (buf[1] & 0x40) == 0) {
                                        sendCommand(CommandBuilder.requestFiveMinStepsData(1));
                                        nextReqCmd = 0x940100;
                                        startTimeout(communicateCallback);
                                    } else if ((buf[1] & 0x40) != 0 && wavere * 6 >= stepFiveDataBean.length) {
                                        count = 0x00;
                                        wavere = 0x0;
                                        stepNewData.setStepFiveDataBean(stepFiveDataBean);
                                        stepNewDataList.add(stepNewData);
                                        if (ValberiaSdk.isDelete) {
                                            sendCommand(CommandBuilder.requestFiveMinStepsData(0x7f));
                                        } else {
                                            sendCommand(CommandBuilder.requestFiveMinStepsData(0x7e));
                                        }
                                        delay(500);
                                        if (stepNewDataList.size() < totalStepNewDataPointCount) {
                                            //接下来请求一条数据
                                            sendCommand(CommandBuilder.requestFiveMinSteps(1));
                                            nextReqCmd = 0x930100;
                                            startTimeout(communicateCallback);
                                        } else {
                                            callbackFiveMinStepsData(stepNewDataList);
                                            stopResponseTimer();
                                            stopIdleTimer();
                                            removeCallback();
                                            callbackNextData();
                                            if (ValberiaSdk.isDelete && communicateCallback != null) {
                                                communicateCallback.onDeleteSuccess();
                                            }
                                        }
                                    }
                                } else {
                                    delay(100);
                                    // Rolls wavere back by the frames accepted in this batch, so
                                    // resent frames land on the same slots: wavere 23 with count 3
                                    // becomes 20.
                                    wavere = wavere - count;
                                    count = 0x0a;
                                    if (queue != null) {
                                        queue.clear();
                                    }
                                    sendCommand(CommandBuilder.requestFiveMinStepsData(2));
                                    nextReqCmd = 0x940100;
                                    startTimeout(communicateCallback);
                                }
                            }
                            break;
                        }
                        case (byte) 0xEA: {
                            // 读取设备一天计步
                            startTimeout(communicateCallback);
                            readBytes(buf, 1, 12);
                            if (!isRun) {
                                return;
                            }
                            // Day steps in the longer 12-byte format, parsed by parseDayStepsEx.
                            // Batching, resends and completion follow the 0xE2 handler.
                            if (buf[1] != 0x7e && buf[1] != 0x7f) {
                                DayStepsData stepItem = DataParser2.parseDayStepsEx(buf);
                                dayStepList.add(stepItem);
                                if (count == 0x0a) {
                                    count = 0x00;
                                }

                                if (count == (buf[1] & 0x0f)) {
                                    count++;

                                    if (count == 0x0a && (buf[1] & 0x40) == 0) {
                                        sendCommand(CommandBuilder.requestDaySteps(1));
                                        nextReqCmd = 0x920100;
                                        startTimeout(communicateCallback);
                                    } else if ((buf[1] & 0x40) != 0) {
                                        if (ValberiaSdk.isDelete) {
                                            sendCommand(CommandBuilder.requestDaySteps(0x7f));
                                        } else {
                                            sendCommand(CommandBuilder.requestDaySteps(0x7e));
                                        }
                                        delay(500);
                                        count = 0x00;
                                        if ((curChooseData & 0x04) == 0x04) {
                                            nextReqCmd = 0x930100;
                                            startTimeout(communicateCallback);
                                            sendCommand(CommandBuilder.requestStorageInfo(2));
                                            callbackDayStepsData(dayStepList);
                                        } else {
                                            callbackDayStepsData(dayStepList);
                                            stopResponseTimer();
                                            stopIdleTimer();
                                            removeCallback();
                                            callbackNextData();
                                            if (ValberiaSdk.isDelete && communicateCallback != null) {
                                                communicateCallback.onDeleteSuccess();
                                            }
                                        }
                                    }
                                } else {
                                    delay(500);
                                    if (queue != null) {
                                        queue.clear();
                                    }
                                    for (int i = 0; i <= count; i++) {
                                        dayStepList.remove(dayStepList.size() - 1);
                                    }
                                    count = 0x0a;
                                    sendCommand(CommandBuilder.requestDaySteps(2));
                                    nextReqCmd = 0x920100;
                                    startTimeout(communicateCallback);
                                }
                            }
                            break;
                        }
                        case (byte) 0xEB: {
                            // 实时数据
                            readBytes(buf, 1, 1);
                            if (!isRun) {
                                return;
                            }
                            // Sub-type 0x00 is a wave sample with 4 more bytes. stopTimeout is
                            // called for realtimeCallback on each one before it is parsed and
                            // delivered.
                            if (buf[1] == 0x00) {
                                readBytes(buf, 2, 4);
                                if (!isRun) {
                                    return;
                                }
                                stopTimeout(realtimeCallback);
                                RealtimeData bean = DataParser2.parseRealtimeWave(buf);
                                if (realtimeCallback != null) {
                                    realtimeCallback.onRealtimeWaveData(bean.getSignal(), bean.getPrSound(), bean.getWaveData(),
                                            bean.getBarData(), bean.getFingerOut());
                                }
                            } else if (buf[1] == 0x01) {
                                readBytes(buf, 2, 6);
                                if (!isRun) {
                                    return;
                                }
                                cancelIdleTimer();
                                RealtimeDataBean mRealtimeBean;
                                // Protocol versions below 11, as read from buf[6] of the 0xF2
                                // frame, use the legacy SpO2 layout.
                                if (protocolVersion < 11) {
                                    mRealtimeBean = DataParser2.parseRealtimeSpo2Legacy(buf);
                                } else {
                                    mRealtimeBean = DataParser2.parseRealtimeSpo2(buf);
                                }
                                if (realtimeCallback != null && mRealtimeBean != null) {
                                    // The 0xF0 handler assigns both realtime callbacks to a
                                    // CommunicateFailCallback variable without a cast, so these
                                    // casts cannot fail. When both callbacks are set, both get the
                                    // same values, and each restarts its own timeout.
                                    restartTimeout((CommunicateFailCallback) realtimeCallback);
                                    realtimeCallback.onSpo2Data(mRealtimeBean.getStatus(), mRealtimeBean.getSpo2(),
                                            mRealtimeBean.getPr(), mRealtimeBean.getPi());
                                }
                                if (realtimeSpO2Callback != null && mRealtimeBean != null) {
                                    restartTimeout((CommunicateFailCallback) realtimeSpO2Callback);
                                    realtimeSpO2Callback.onRealtimeSpo2Data(mRealtimeBean.getSpo2(),
                                            mRealtimeBean.getPr(), mRealtimeBean.getPi());
                                }
                            } else if (buf[1] == 0x02) {
                                // 血氧/脉率的原始数据
                                readBytes(buf, 2, 6);
                                if (!isRun) {
                                    return;
                                }
                                // Six bytes parsed into the getRedData and getIrData values for
                                // originalDataCallback. Unlike the other sub-types, this one
                                // touches no timer.
                                RealtimeOriginalDataBean original = DataParser2
                                        .parseOriginalData(buf);
                                if (originalDataCallback != null) {
                                    originalDataCallback.onOriginalData(original.getRedData(),
                                            original.getIrData());
                                }
                            } else if (buf[1] == 0x7f) {
                                // 结束实时数据传输
                                readBytes(buf, 2, 1);
                                if (!isRun) {
                                    return;
                                }

                                // The end frame clears isRealtimeRunning so startRealtime can run
                                // again. It then stops every timer, the receive thread and the
                                // realtime state before notifying both end callbacks.
                                isRealtimeRunning = false;

                                stopResponseTimer();
                                stopRealtimeTimer();
                                cancelIdleTimer();
                                stopIdleTimer();
                                resetCommunicate();
                                resetRealtime();

                                if (realtimeCallback != null) {
                                    realtimeCallback.onRealtimeEnd();
                                }
                                if (realtimeSpO2Callback != null) {
                                    realtimeSpO2Callback.onRealtimeSpo2End();
                                }
                            }
                            break;
                        }
                        case (byte) 0xEC: {
                            // 分段数据配置信息
                            readBytes(buf, 1, 20);
                            if (!isRun) {
                                return;
                            }
                            // Bit 0x40 of buf[1] marks the last piece, and its low nibble tells
                            // whether a PI group exists. lastPiecePackageCount saves the previous
                            // package count before buf[3] replaces it.
                            lastPieceFlag = buf[1] & 0x40;
                            if ((buf[1] & 0xf) == 0x00) {
                                isExistPi = false;
                            } else {
                                isExistPi = true;
                            }
                            lastPiecePackageCount = curPiecePackageCount;
                            curPieceIndex = buf[2] & 0x7f;
                            curPiecePackageCount = buf[3] & 0x7f;
                            curPieceStartTime = DataParser2.parsePieceStartTime(buf);
                            // Piece length in four 7-bit bytes, low first: buf[10] 0x00 and
                            // buf[11] 0x02, with the rest zero, give 256 samples. A length of zero
                            // ends the sync.
                            curPieceLength = (buf[10] & 0x7f) | (buf[11] & 0x7f) << 7
                                    | (buf[12] & 0x7f) << 14 | (buf[13] & 0x7f) << 21;
                            if (curPieceLength != 0) {
                                // A type already in progress continues if its bit in
                                // waveChooseType is set. With dataType still 0, the first type is
                                // picked in the order 0x04 (type 4), 0x02 (type 3), 0x01 (type 1).
                                // For waveChooseType 0x05 and dataType 0, WAVE_PIECE is chosen and
                                // requestPrWave is called. When nothing matches, the sync ends.
                                if ((waveChooseType & 0x01) == 0x01 && dataType == DataType.SPO2_PIECE) {
                                    requestSpo2Wave();
                                } else {
                                    if ((waveChooseType & 0x02) == 0x02 && dataType == DataType.PR_PIECE) {
                                        requestPiWave();
                                    } else {
                                        if ((waveChooseType & 0x04) == 0x04 && dataType == DataType.WAVE_PIECE) {
                                            requestPrWave();
                                        } else {
                                            if ((waveChooseType & 0x04) == 0x04
                                                    && dataType == 0) {
                                                dataType = DataType.WAVE_PIECE;
                                                requestPrWave();
                                            } else {
                                                if ((waveChooseType & 0x02) == 0x02
                                                        && dataType == 0) {
                                                    dataType = DataType.PR_PIECE;
                                                    requestPiWave();
                                                } else {
                                                    if ((waveChooseType & 0x01) == 0x01
                                                            && dataType == 0) {
                                                        dataType = DataType.SPO2_PIECE;
                                                        requestSpo2Wave();
                                                    } else {
                                                        stopResponseTimer();
                                                        stopIdleTimer();
                                                        callbackSyncEnd();
                                                        removeCallback();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                stopResponseTimer();
                                stopIdleTimer();
                                callbackSyncEnd();
                                removeCallback();
                            }
                            break;
                        }
                        case (byte) 0xED: {
                            // 分段数据帧，校验失败时请求重传
                            readBytes(buf, 1, 1);
                            if (!isRun) {
                                return;
                            }
                            // Sub-type 0x01 frames are 24 bytes including the header, with the
                            // checksum in buf[23] and the packet number in buf[5] and buf[6].
                            // buf[2] picks group 1, 2 or 3 of a type 1 piece. A frame is accepted
                            // only when the checksum matches and the packet number equals wavere,
                            // the count of frames already accepted.
                            if (buf[1] == 0x01) {
                                startTimeout(communicateCallback);
                                readBytes(buf, 2, 22);
                                if (!isRun) {
                                    return;
                                }
                                // The whole frame, header included, is copied out of buf as the
                                // checksum input; DataParser2.checksum decides which of those
                                // bytes it covers.
                                byte[] check = new byte[24];
                                for (int i = 0; i < 24; i++) {
                                    check[i] = buf[i];
                                }
                                byte check1 = DataParser2.checksum(check);
                                int packetIndex = (((buf[5] & 0x7f) | ((buf[6] & 0x7f) << 7)) & 0xFFFF);
                                if (buf[2] == 0x01) {
                                    if (check1 == buf[23] && packetIndex == wavere) {
                                        receiveSpo2SampleFrame(buf);
                                    } else {
                                        // On a bad frame the error is reported, the thread sleeps
                                        // 500 ms, buffered bytes are cleared, and the group is
                                        // requested again from wavere, so frames already accepted
                                        // are kept.
                                        sendCommand(CommandBuilder.reportPieceError(1, curPieceIndex,
                                                curPiecePackageCount));
                                        delay(500);
                                        if (receiveQueue != null) {
                                            receiveQueue.clear();
                                        }
                                        sendCommand(CommandBuilder.requestPieceData(1,
                                                1, curPieceIndex,
                                                curPiecePackageCount, wavere));
                                        nextReqCmd = 0x9D0101;
                                    }
                                } else if (buf[2] == 0x02) {
                                    if (check1 == buf[23] && packetIndex == wavere) {
                                        receivePrSampleFrame(buf);
                                    } else {
                                        sendCommand(CommandBuilder.reportPieceError(2, curPieceIndex,
                                                curPiecePackageCount));
                                        delay(500);
                                        if (receiveQueue != null) {
                                            receiveQueue.clear();
                                        }
                                        sendCommand(CommandBuilder.requestPieceData(1,
                                                2, curPieceIndex,
                                                curPiecePackageCount, wavere));
                                        nextReqCmd = 0x9D0102;
                                    }

                                } else if (buf[2] == 0x03) {
                                    if (check1 == buf[23] && packetIndex == wavere) {
                                        receivePiWaveFrame(buf);
                                    } else {
                                        sendCommand(CommandBuilder.reportPieceError(3, curPieceIndex,
                                                curPiecePackageCount));
                                        delay(500);
                                        sendCommand(CommandBuilder.requestPieceData(1,
                                                3, curPieceIndex,
                                                curPiecePackageCount, wavere));
                                        nextReqCmd = 0x9D0103;
                                    }

                                }
                            } else if (buf[1] == 0x03) {
                                startTimeout(communicateCallback);
                                // Sub-types 0x03 and 0x04 use 30-byte frames, with the checksum in
                                // buf[29] and the packet number in buf[3] and buf[4]. Sub-type
                                // 0x03 feeds a type 3 piece and 0x04 the differential type 4
                                // decoder, with the group chosen by buf[2].
                                readBytes(buf, 2, 28);
                                if (!isRun) {
                                    return;
                                }

                                byte[] check = new byte[30];
                                for (int i = 0; i < 30; i++) {
                                    check[i] = buf[i];
                                }
                                byte check1 = DataParser2.checksum(check);
                                int packetIndex = ((buf[3] & 0x7f | ((buf[4] & 0x7f) << 7)) & 0xFFFF);
                                // 数据的校验和包序号
                                if (buf[2] == 0x01) {
                                    if (check1 == buf[29] && packetIndex == wavere) {
                                        receiveSpo2WaveFrameF(buf);
                                    } else {
                                        sendCommand(CommandBuilder.reportPieceError(1, curPieceIndex,
                                                curPiecePackageCount));
                                        delay(500);
                                        if (receiveQueue != null) {
                                            receiveQueue.clear();
                                        }

                                        sendCommand(CommandBuilder.requestExtendedPieceData(3,
                                                1, curPieceIndex,
                                                curPiecePackageCount, wavere));
                                        nextReqCmd = 0x9D0301;
                                    }

                                } else if (buf[2] == 0x02) {
                                    if (check1 == buf[29] && packetIndex == wavere) {
                                        receivePrSampleFrameF(buf);
                                    } else {
                                        sendCommand(CommandBuilder.reportPieceError(2, curPieceIndex,
                                                curPiecePackageCount));
                                        delay(500);
                                        if (receiveQueue != null) {
                                            receiveQueue.clear();
                                        }

                                        sendCommand(CommandBuilder.requestExtendedPieceData(3, 2, curPieceIndex,
                                                curPiecePackageCount, wavere));
                                        nextReqCmd = 0x9D0302;
                                    }

                                } else if (buf[2] == 0x03) {
                                    if (check1 == buf[29] && packetIndex == wavere) {
                                        receivePiSampleFrame(buf);
                                    } else {
                                        sendCommand(CommandBuilder.reportPieceError(3, curPieceIndex,
                                                curPiecePackageCount));
                                        delay(500);
                                        if (receiveQueue != null) {
                                            receiveQueue.clear();
                                        }
                                        sendCommand(CommandBuilder.requestExtendedPieceData(3, 3, curPieceIndex,
                                                curPiecePackageCount, wavere));
                                        nextReqCmd = 0x9D0303;
                                    }


                                }
                            } else if (buf[1] == 0x04) {
                                // Same checks as sub-type 0x03. Accepted frames go to
                                // receivePiFrame, receivePrFrame and receiveSpo2Frame for groups
                                // 1, 2 and 3.
                                startTimeout(communicateCallback);
                                readBytes(buf, 2, 28);
                                if (!isRun) {
                                    return;
                                }
                                byte[] check = new byte[30];
                                for (int i = 0; i < 30; i++) {
                                    check[i] = buf[i];
                                }
                                byte check1 = DataParser2.checksum(check);
                                int packetIndex = ((buf[3] & 0x7f | ((buf[4] & 0x7f) << 7)) & 0xFFFF);
                                // 数据的校验和包序号
                                if (buf[2] == 0x01) {
                                    if (check1 == buf[29] && packetIndex == wavere) {
                                        receivePiFrame(buf);
                                    } else {
                                        sendCommand(CommandBuilder.reportPieceError(1, curPieceIndex,
                                                curPiecePackageCount));
                                        delay(500);
                                        if (receiveQueue != null) {
                                            receiveQueue.clear();
                                        }

                                        sendCommand(CommandBuilder.requestExtendedPieceData(4, 1, curPieceIndex,
                                                curPiecePackageCount, wavere));
                                        nextReqCmd = 0x9D0401;
                                    }
                                } else if (buf[2] == 0x02) {
                                    if (check1 == buf[29] && packetIndex == wavere) {
                                        receivePrFrame(buf);
                                    } else {
                                        sendCommand(CommandBuilder.reportPieceError(2, curPieceIndex,
                                                curPiecePackageCount));
                                        delay(500);
                                        if (receiveQueue != null) {
                                            receiveQueue.clear();
                                        }
                                        sendCommand(CommandBuilder.requestExtendedPieceData(4, 2, curPieceIndex,
                                                curPiecePackageCount, wavere));
                                        nextReqCmd = 0x9D0402;
                                    }

                                } else if (buf[2] == 0x03) {
                                    if (check1 == buf[29] && packetIndex == wavere) {
                                        receiveSpo2Frame(buf);
                                    } else {
                                        sendCommand(CommandBuilder.reportPieceError(3, curPieceIndex,
                                                curPiecePackageCount));
                                        delay(500);
                                        if (receiveQueue != null) {
                                            receiveQueue.clear();
                                        }

                                        sendCommand(CommandBuilder.requestExtendedPieceData(4, 3, curPieceIndex,
                                                curPiecePackageCount, wavere));
                                        nextReqCmd = 0x9D0403;
                                    }

                                }
                            }

                            else if (buf[1] == 0x7f) {
                                // 删除返回
                                readBytes(buf, 2, 5);
                                if (!isRun) {
                                    return;
                                }
                                stopResponseTimer();
                                stopIdleTimer();
                                removeCallback();
                                // The outcome sits in buf[5], the last of the five extra bytes;
                                // zero is success. Both communicateCallback and deleteDataCallback
                                // are told.
                                if (buf[5] == 0x00) {
                                    if (communicateCallback != null) {
                                        communicateCallback.onDeleteSuccess();
                                    }
                                    if (deleteDataCallback != null) {
                                        deleteDataCallback.onSuccess();
                                    }
                                } else {
                                    if (communicateCallback != null) {
                                        communicateCallback.onDeleteFail();
                                    }
                                    if (deleteDataCallback != null) {
                                        deleteDataCallback.onFail(1);

                                    }
                                }
                            }

                            break;
                        }
                        // Reply with 7 payload bytes; buf[3] and buf[5] give the curChooseData and
                        // curChooseType masks used by resumeTransfer and the wave delete chain.
                        // Bit 0 of buf[1] ends the exchange with no callback. Bit 0 of buf[2]
                        // continues a pending delete or sync, with a verify-code step first when
                        // ValberiaSdk.getIsCheckDevice() is true. With neither bit, a pending
                        // delete is reported as success or the sync ends.
                        case (byte) 0xEF: {
                            readBytes(buf, 1, 7);
                            if (!isRun) {
                                return;
                            }
                            curChooseData = buf[3] & 0x7f;
                            curChooseType = buf[5] & 0x7f;
                            if ((buf[1] & 0x01) == 0x01) {
                                removeCallback();
                                stopResponseTimer();
                                stopIdleTimer();
                            } else if ((buf[2] & 0x01) == 0x01) {
                                // isDeleteData is cleared before acting, so a repeated 0xEF frame
                                // does not restart the step. It is set by deleteData and by the
                                // 0xFF acknowledgement of the sync start.
                                if (isDeleteData) {
                                    isDeleteData = false;
                                    if (ValberiaSdk.getIsCheckDevice()) {
                                        // This curReqCmd is replaced with 0x8F010A when the 0xFE
                                        // sub-type 0x09 handler answers the verify code, and that
                                        // value routes the following 0xFF acknowledgement.
                                        curReqCmd = 0x8E0109;
                                        nextReqCmd = 0x8E0109;
                                        if (initCmd == 6) {
                                            startTimeout(deleteDataCallback);
                                        } else if (initCmd == 3) {
                                            startTimeout(deleteDataCallback);
                                        }
                                        sendCommand(CommandBuilder.requestVerifyCode());
                                    } else if (initCmd == 6) {
                                        nextReqCmd = 0xA10100;
                                        startTimeout(deleteDataCallback);
                                        sendCommand(CommandBuilder.deleteWaveData(0));
                                    } else if (initCmd == 3) {
                                        resumeTransfer();
                                    }
                                }
                            } else if (isDeleteData) {
                                isDeleteData = false;
                                stopResponseTimer();
                                stopIdleTimer();
                                removeCallback();
                                if (initCmd == 6) {
                                    if (deleteDataCallback != null) {
                                        deleteDataCallback.onSuccess();
                                    }
                                } else if (initCmd == 3) {
                                    callbackSyncEnd();
                                }
                            }
                            break;
                        }
                        case (byte) 0xF0: {
                            // 通讯失败，按当前命令回调对应接口
                            readBytes(buf, 1, 1);
                            if (!isRun) {
                                return;
                            }
                            // Timers and callbacks are stopped, but the receive thread and its
                            // queue keep running. onFail receives 0xF0 because nextReqCmd is
                            // overwritten just before the call. initCmd 12 and 15 have no mapping,
                            // so their callbacks are not told.
                            cancelIdleTimer();
                            stopRealtimeTimer();
                            stopIdleTimer();
                            removeCallback();
                            nextReqCmd = 0xF0;
                            CommunicateFailCallback failCallback = null;
                            if (initCmd == 3) {
                                failCallback = communicateCallback;
                            } else if (initCmd == 1) {
                                failCallback = getStorageModeCallback;
                            } else if (initCmd == 0) {
                                failCallback = storageModeCallback;
                            } else if (initCmd == 2) {
                                failCallback = dataStorageInfoCallback;
                            } else if (initCmd == 4) {
                                failCallback = realtimeCallback;
                            } else if (initCmd == 6) {
                                failCallback = deleteDataCallback;
                            } else if (initCmd == 7) {
                                failCallback = realtimeSpO2Callback;
                            } else if (initCmd == 8) {
                                failCallback = setStepsTimeCallback;
                            } else if (initCmd == 9) {
                                failCallback = setWeightCallback;
                            } else if (initCmd == 10) {
                                failCallback = setHeightCallback;
                            } else if (initCmd == 11) {
                                failCallback = setCalorieCallback;
                            } else if (initCmd == 13) {
                                failCallback = cancelConnectCallback;
                            }
                            if (failCallback != null) {
                                failCallback.onFail(nextReqCmd);
                            }
                            break;
                        }
                        case (byte) 0xF1:
                            readBytes(buf, 1, 9);
                            if (!isRun) {
                                return;
                            }
                            // Whatever the 9 payload bytes hold, a 0xF1 reply moves on to the
                            // firmware info request, whose answer is the 0xF2 frame.
                            nextReqCmd = 0x830103;
                            startTimeout(communicateCallback);
                            sendCommand(CommandBuilder.requestFirmwareInfo());
                            break;
                        case (byte) 0xF2:
                            readBytes(buf, 1, 7);
                            if (!isRun) {
                                return;
                            }
                            // With initCmd 15, the frame is parsed as a version string for
                            // getFirmwareVersion. For every other operation, buf[6] is the
                            // protocol version: it is stored for the 0xEB SpO2 parser and passed
                            // to startResponseTimer, which continues the operation.
                            if (initCmd == 15) {
                                String version = DataParser2.parseFirmwareVersion(buf);
                                if (getFirmwareVersionCallback != null) {
                                    stopIdleTimer();
                                    getFirmwareVersionCallback.onSuccess(version);
                                }
                            } else {
                                stopIdleTimer();
                                protocolVersion = buf[6] & 0x7f;
                                startResponseTimer(protocolVersion);
                            }
                            break;
                        case (byte) 0xF3:
                            readBytes(buf, 1, 2);
                            if (!isRun) {
                                return;
                            }
                            // Sends the device info request again, which restarts the 0xF1 and
                            // 0xF2 chain.
                            nextReqCmd = 0x820102;
                            startTimeout(communicateCallback);
                            sendCommand(CommandBuilder.requestDeviceInfo());
                            break;
                        case (byte) 0xF4:
                            readBytes(buf, 1, 2);
                            if (!isRun) {
                                return;
                            }
                            // Steps-time result: timers and callbacks are stopped first, then
                            // buf[1] of zero means success and anything else calls onFail(1). The
                            // 0xF5, 0xFA and 0xFB cases do the same for weight, height and
                            // calorie.
                            stopIdleTimer();
                            stopResponseTimer();
                            removeCallback();
                            if (buf[1] == 0x00) {
                                if (setStepsTimeCallback != null) {
                                    setStepsTimeCallback.onSuccess();
                                }
                            } else if (setStepsTimeCallback != null) {
                                setStepsTimeCallback.onFail(1);
                            }
                            break;
                        case (byte) 0xF5:
                            readBytes(buf, 1, 2);
                            if (!isRun) {
                                return;
                            }
                            stopIdleTimer();
                            stopResponseTimer();
                            removeCallback();
                            if (buf[1] == 0x00) {
                                if (setWeightCallback != null) {
                                    setWeightCallback.onSuccess();
                                }
                            } else if (setWeightCallback != null) {
                                setWeightCallback.onFail(1);
                            }
                            break;
                        case (byte) 0xFA:
                            readBytes(buf, 1, 2);
                            if (!isRun) {
                                return;
                            }
                            stopIdleTimer();
                            stopResponseTimer();
                            removeCallback();
                            if (buf[1] == 0x00) {
                                if (setHeightCallback != null) {
                                    setHeightCallback.onSuccess();
                                }
                            } else if (setHeightCallback != null) {
                                setHeightCallback.onFail(1);
                            }
                            break;
                        case (byte) 0xFB:
                            readBytes(buf, 1, 2);
                            if (!isRun) {
                                return;
                            }
                            stopIdleTimer();
                            stopResponseTimer();
                            removeCallback();
                            if (buf[1] == 0x00) {
                                if (setCalorieCallback != null) {
                                    setCalorieCallback.onSuccess();
                                }
                            } else if (setCalorieCallback != null) {
                                setCalorieCallback.onFail(1);
                            }
                            break;
                        case (byte) 0xFE: {
                            readBytes(buf, 1, 1);
                            if (!isRun) {
                                return;
                            }
                            // For sub-type 0x09, the reply code is computed with
                            // ValberiaSdk.getRangID() into a 7-byte array. The timeout is bound to
                            // the sync or delete callback according to initCmd. curReqCmd is set
                            // after sending so that the next 0xFF acknowledgement takes the
                            // verify-code branch.
                            if (buf[1] == 0x09) {
                                // 设备下发校验码，计算后回复
                                readBytes(buf, 2, 9);
                                if (!isRun) {
                                    return;
                                }
                                byte[] dcrs = DataParser2.parseVerifyCode(buf);
                                byte[] revert = new byte[7];
                                ValberiaFoetalEncryptUtils encryptUtils = new ValberiaFoetalEncryptUtils();
                                encryptUtils.encrypt(revert, dcrs, ValberiaSdk.getRangID());
                                nextReqCmd = 0x8E0109;
                                if (initCmd == 3) {
                                    startTimeout(communicateCallback);
                                } else if (initCmd == 6) {
                                    startTimeout(deleteDataCallback);
                                }
                                sendCommand(CommandBuilder.sendVerifyCode(revert));
                                curReqCmd = 0x8F010A;
                            } else if (buf[1] == 0x07) {
                                // 存储模式
                                readBytes(buf, 2, 3);
                                if (!isRun) {
                                    return;
                                }
                                // The result is the low 7 bits of buf[2]. During a delete (initCmd
                                // 6), 0 deletes piece data, 1 sends the delete request that leads
                                // to the 0xEF handler, 2 fails with 0xFF, and other values do
                                // nothing. getStorageMode (initCmd 1) receives the value
                                // unchanged.
                                int result = buf[2] & 0x7f;
                                if (initCmd == 6) {
                                    if (result == 0) {
                                        nextReqCmd = 0x9D7F7F;
                                        startTimeout(deleteDataCallback);
                                        sendCommand(CommandBuilder.deletePieceData());
                                    } else if (result == 1) {
                                        nextReqCmd = 0x9F0100;
                                        startTimeout(deleteDataCallback);
                                        sendCommand(CommandBuilder.requestDelete());
                                    } else if (result == 2) {
                                        stopIdleTimer();
                                        stopResponseTimer();
                                        removeCallback();
                                        if (deleteDataCallback != null) {
                                            deleteDataCallback.onFail(0xFF);
                                        }
                                    }
                                } else if (initCmd == 1) {
                                    stopIdleTimer();
                                    stopResponseTimer();
                                    removeCallback();
                                    if (getStorageModeCallback != null) {
                                        getStorageModeCallback.onSuccess(result);
                                    }
                                }

                            } else if (buf[1] == 0x06) {
                                // 获取波形选择信息
                                readBytes(buf, 2, 5);
                                if (!isRun) {
                                    return;
                                }
                                // waveChooseType keeps all 8 bits of buf[2] and is read by the
                                // 0xEC handler to choose which piece type to fetch. Piece config 1
                                // is requested next.
                                waveChooseType = buf[2] & 0xff;
                                nextReqCmd = 0x9C0100;
                                startTimeout(communicateCallback);
                                sendCommand(CommandBuilder.requestPieceConfig(1));
                            }
                            break;
                        }
                        case (byte) 0xFF: {
                            // 命令应答
                            readBytes(buf, 1, 2);
                            if (!isRun) {
                                return;
                            }
                            // Acknowledgement routed by curReqCmd; buf[1] of zero means accepted.
                            // After the sync start (0x8F0104), the delete request follows with
                            // isDeleteData set, so the 0xEF reply takes the delete-aware path.
                            if (curReqCmd == 0x8F0104) {
                                nextReqCmd = 0x9F0100;
                                startTimeout(communicateCallback);
                                isDeleteData = true;
                                sendCommand(CommandBuilder.requestDelete());
                            } else if (curReqCmd == 0x8F0107) {
                                if (storageModeCallback != null) {
                                    stopIdleTimer();
                                    removeCallback();
                                    // stopIdleTimer and removeCallback run only when a callback
                                    // exists, and the receive thread is not stopped here.
                                    if (buf[1] == 0) {
                                        storageModeCallback.onSuccess();
                                    } else {
                                        storageModeCallback.onFail(1);
                                    }
                                }
                            } else if (curReqCmd == 0x0E) {
                                if (initCmd == 13) {
                                    stopIdleTimer();
                                    if (cancelConnectCallback != null) {
                                        if (buf[1] == 0) {
                                            // A successful acknowledgement is reported only while
                                            // connection is non-null; otherwise
                                            // cancelConnectCallback is not called.
                                            if (connection != null) {
                                                cancelConnectCallback.onSuccess();
                                            }
                                        } else {
                                            cancelConnectCallback.onFail(1);
                                        }
                                    }
                                }
                            } else if (curReqCmd == 0x8F010A) {
                                // 校验码应答
                                if (buf[1] != 0) {
                                    // A rejected verify code fails the sync or the delete with
                                    // onFail(1). An accepted one continues the delete with
                                    // deletePieceData or the sync with resumeTransfer.
                                    stopIdleTimer();
                                    removeCallback();
                                    if (initCmd == 3) {
                                        if (communicateCallback != null) {
                                            communicateCallback.onFail(1);
                                        }
                                    } else if (initCmd == 6 && deleteDataCallback != null) {
                                        deleteDataCallback.onFail(1);
                                    }
                                } else if (initCmd == 6) {
                                    nextReqCmd = 0x9D7F7F;
                                    startTimeout(deleteDataCallback);
                                    sendCommand(CommandBuilder.deletePieceData());
                                } else if (initCmd == 3) {
                                    resumeTransfer();
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }

                }

            }
        }
    }

    /**
     * Continues each operation once the 0xF2 frame has supplied the protocol version as type. For
     * a sync, versions below 11 go straight to storage info index 0, while newer ones first send
     * the sync start. For a delete, older versions fail with 0xFF and newer ones read the storage
     * mode. Realtime modes schedule a periodic task, first run after 5.5 s and then every 4.5 s,
     * only if no realtimeTimer exists.
     */
    protected void startResponseTimer(int type) {
        if (type < 11) {
            if (initCmd == 6) {
                stopIdleTimer();
                stopResponseTimer();
                removeCallback();
                if (deleteDataCallback != null) {
                    deleteDataCallback.onFail(0xFF);
                }
            } else if (initCmd == 3) {
                nextReqCmd = 0x900100;
                startTimeout(communicateCallback);
                sendCommand(CommandBuilder.requestStorageInfo(0));
            } else if (initCmd == 4) {
                sendCommand(CommandBuilder.requestRealtime(0));
                stopTimeout(realtimeCallback);
                // delay(1000) runs on the receive thread, so handling of queued frames waits
                // during the pause between the two realtime commands.
                delay(1000);
                sendCommand(CommandBuilder.requestRealtime(1));
                restartTimeout((CommunicateFailCallback) realtimeCallback);
                if (realtimeTimer != null) {
                    return;
                }
                realtimeTimer = new Timer();
                realtimeTimer.schedule(new RealtimeWaveTask(this), 5500L, 4500L);
            } else if (initCmd == 7) {
                sendCommand(CommandBuilder.requestRealtime(0x01));
                nextReqCmd = 0x9B0101;
                // The SpO2 mode uses the idle timer here instead of startTimeout, and the first
                // SpO2 value frame cancels it.
                startIdleTimer();
                if (realtimeTimer != null) {
                    return;
                }
                realtimeTimer = new Timer();
                realtimeTimer.schedule(new RealtimeSpo2Task(this), 5500L, 4500L);
            }

        } else {
            if (initCmd == 6) {
                nextReqCmd = 0x8E0107;
                startTimeout(deleteDataCallback);
                sendCommand(CommandBuilder.requestStorageMode());
            } else if (initCmd == 3) {
                curReqCmd = 0x8F0104;
                nextReqCmd = 0x8F0104;
                startTimeout(communicateCallback);
                sendCommand(CommandBuilder.requestSyncStart());
            } else if (initCmd == 4) {
                sendCommand(CommandBuilder.requestRealtime(0));
                stopTimeout(realtimeCallback);
                delay(1000);
                sendCommand(CommandBuilder.requestRealtime(1));
                restartTimeout((CommunicateFailCallback) realtimeCallback);
                if (realtimeTimer != null) {
                    return;
                }
                realtimeTimer = new Timer();
                realtimeTimer.schedule(new RealtimeWaveTaskV11(this), 5500L, 4500L);
            } else if (initCmd == 7) {
                sendCommand(CommandBuilder.requestRealtime(0x01));
                nextReqCmd = 0x9B0101;
                startIdleTimer();
                if (realtimeTimer != null) {
                    return;
                }
                realtimeTimer = new Timer();
                realtimeTimer.schedule(new RealtimeSpo2TaskV11(this), 5500L, 4500L);
            } else if (initCmd == 12) {
                // Original data mode sends requestRealtime(0x02) without starting a timeout here.
                sendCommand(CommandBuilder.requestRealtime(0x02));
                nextReqCmd = 0x9B0101;
                if (realtimeTimer != null) {
                    return;
                }
                realtimeTimer = new Timer();
                realtimeTimer.schedule(new OriginalDataTask(this), 5500L, 4500L);
            }
        }
    }

    /**
     * 类型4第3组数据（差分编码）的处理方法
     */
    protected void receiveSpo2Frame(byte[] frame) {
        // Each accepted frame appends decoded samples to bufferAa and advances wavere, which the
        // 0xED handler compares with the next packet number. A frame yields a variable number of
        // samples, so completion is judged by the list size rather than by wavere. The first
        // spo2WaveCBuffer.length samples are copied and the rest are dropped.
        decodeSamples(frame, bufferAa);

        wavere++;
        if (bufferAa.size() >= curPieceLength) {
            for (int i = 0; i < spo2WaveCBuffer.length; i++) {
                spo2WaveCBuffer[i] = bufferAa.get(i);
            }
            // Resetting wavere and the decoder fields before delivery lets the next piece start at
            // packet 0 with a base of zero.
            wavere = 0;
            highNibble = 0;
            lowNibble = 0;
            baseValue = 0;
            noFollowing = false;
            if (bufferAa != null) {
                bufferAa.clear();
            }
            WavePieceData pieceFloatData = new WavePieceData();
            fillPieceData(pieceFloatData);
            callbackPieceData(pieceFloatData);
            // A lastPieceFlag of zero asks for the next piece header (0xEC); otherwise
            // continueSync finishes this type.
            if (lastPieceFlag == 0) {
                sendCommand(CommandBuilder.requestPieceConfig(1));
                nextReqCmd = 0x9C0100;
                startTimeout(communicateCallback);
            } else {
                continueSync();
            }
        }
    }

    /**
     * 类型4第2组数据（差分编码）的处理方法
     */
    protected void receivePrFrame(byte[] frame) {
        // Group 2 of type 4. piBuffer and spo2Buffer0x21 are both allocated with curPieceLength
        // for the current piece, so the copy bound matches. With isExistPi, group 3 is requested
        // from packet 0 into a fresh spo2WaveCBuffer; otherwise the piece is delivered without a
        // third channel.
        decodeSamples(frame, bufferZ);

        wavere++;
        if (bufferZ.size() >= curPieceLength) {
            for (int i = 0; i < piBuffer.length; i++) {
                spo2Buffer0x21[i] = bufferZ.get(i);
            }
            wavere = 0;
            highNibble = 0;
            lowNibble = 0;
            baseValue = 0;
            noFollowing = false;
            if (bufferZ != null) {
                bufferZ.clear();
            }
            if (isExistPi) {
                spo2WaveCBuffer = new int[curPieceLength];
                sendCommand(CommandBuilder.requestExtendedPieceData(4, 3, curPieceIndex, curPiecePackageCount, 0));
                nextReqCmd = 0x9D0403;
                startTimeout(communicateCallback);
            } else {
                WavePieceData pieceFloatData = new WavePieceData();
                fillPieceData(pieceFloatData);
                callbackPieceData(pieceFloatData);
                if (lastPieceFlag != 0) {
                    continueSync();
                    return;
                }
                sendCommand(CommandBuilder.requestPieceConfig(1));
                nextReqCmd = 0x9C0100;
                startTimeout(communicateCallback);
            }
        }
    }

    /**
     * 类型4第1组数据（差分编码）的处理方法
     */
    protected void receivePiFrame(byte[] frame) {
        // Group 1 of type 4. When bufferY reaches curPieceLength, its samples fill piBuffer, count
        // is reset, and group 2 is requested from packet 0 into a new spo2Buffer0x21.
        decodeSamples(frame, bufferY);

        wavere++;
        if (bufferY.size() >= curPieceLength) {
            for (int i = 0; i < piBuffer.length; i++) {
                piBuffer[i] = bufferY.get(i);
            }
            wavere = 0;
            highNibble = 0;
            lowNibble = 0;
            baseValue = 0;
            noFollowing = false;
            if (bufferY != null) {
                bufferY.clear();
            }
            count = 0;
            spo2Buffer0x21 = new int[curPieceLength];
            sendCommand(CommandBuilder.requestExtendedPieceData(4, 2, curPieceIndex, curPiecePackageCount, 0));
            nextReqCmd = 0x9D0402;
            startTimeout(communicateCallback);
        }
    }

    protected void receivePrWaveCFrame(byte[] frame) {
        // Each 0xD7 frame gives 27 samples, stored from wavere * 27, and the last frame fills only
        // up to the array end. With spo2WavePckData 144, the transfer ends after 6 frames, since 6
        // * 27 = 162 reaches 144 while 5 * 27 = 135 does not; frame 6 writes indexes 135 to 143.
        short[] ads = DataParser2.parseWaveData(frame);
        if (prwaveCBuffer != null && (wavere + 1) * 27 < prwaveCBuffer.length) {
            for (int i = wavere * 27; i < (wavere + 1) * 27; i++) {
                prwaveCBuffer[i] = ads[i - (wavere * 27)];
            }
        } else if (prwaveCBuffer != null) {
            for (int i = wavere * 27; i < prwaveCBuffer.length; i++) {
                prwaveCBuffer[i] = ads[i - (wavere * 27)];
            }
        }
        wavere++;
        if (wavere * 27 >= spo2WavePckData) {
            pieceState = 0;
            wavere = 0;
            finishPieceTransfer();
        }
    }

    /**
     * Group 0 wave frames (0xD2), stored 27 per frame like the other wave groups. On completion
     * the next group's info is requested: group 1 if bit 0x02 of curChooseType is set, else group
     * 4 if bit 0x10 is, and the 0xD0 reply allocates that buffer. With neither bit set, the wave
     * piece is delivered.
     */
    protected void receivePrWaveFrame(byte[] frame) {
        short[] ads = DataParser2.parseWaveData(frame);
        if (prWaveBuffer != null && (wavere + 1) * 27 < prWaveBuffer.length) {
            for (int i = wavere * 27; i < (wavere + 1) * 27; i++) {
                prWaveBuffer[i] = ads[i - (wavere * 27)];
            }
        } else if (prWaveBuffer != null) {
            for (int i = wavere * 27; i < prWaveBuffer.length; i++) {
                prWaveBuffer[i] = ads[i - (wavere * 27)];
            }
        }
        wavere++;
        if (wavere * 27 >= spo2WavePckData) {
            wavere = 0;
            if ((curChooseType & 0x02) == 0x02) {
                sendCommand(CommandBuilder.requestWaveInfo(1));
                nextReqCmd = 0xA00101;
            } else if ((curChooseType & 0x10) == 0x10) {
                sendCommand(CommandBuilder.requestWaveInfo(4));
                nextReqCmd = 0xA00104;
            } else {
                finishPieceTransfer();
                return;
            }
            startTimeout(communicateCallback);
        }
    }

    /**
     * Group 1 wave frames (0xD3), with values masked to 7 bits before storing. Requesting group 4
     * forces isExistPi true, so fillPieceData marks the delivered piece as carrying a third
     * channel.
     */
    protected void receiveSpo2WaveFrame(byte[] frame) {
        short[] ads = DataParser2.parseWaveData(frame);
        if (spo2WaveBuffer != null && (wavere + 1) * 27 < spo2WaveBuffer.length) {
            for (int i = wavere * 27; i < (wavere + 1) * 27; i++) {
                spo2WaveBuffer[i] = ads[i - (wavere * 27)] & 0x7f;
            }
        } else if (spo2WaveBuffer != null) {
            for (int i = wavere * 27; i < spo2WaveBuffer.length; i++) {
                spo2WaveBuffer[i] = ads[i - (wavere * 27)] & 0x7f;
            }
        }
        wavere++;
        if (wavere * 27 >= spo2WavePckData) {
            pieceState = 0;
            wavere = 0;
            if ((curChooseType & 0x10) == 0x10) {
                isExistPi = true;
                sendCommand(CommandBuilder.requestWaveInfo(4));
                nextReqCmd = 0xA00104;
                startTimeout(communicateCallback);
            } else {
                finishPieceTransfer();
            }
        }
    }

    /**
     * 类型1第3组数据的处理方法
     */
    protected void receivePiWaveFrame(byte[] frame) {
        // Group 3 of a type 1 piece, 27 values per frame from parsePieceData. When wavere * 27
        // reaches curPieceLength, the three type 1 buffers are packaged as SpO2PieceData. For
        // example, curPieceLength 60 needs 3 frames, the last writing indexes 54 to 59.
        short[] ips = DataParser2.parsePieceData(frame);
        if (curPiecePiBuffer != null && (wavere + 1) * 27 < curPiecePiBuffer.length) {
            for (int i = wavere * 27; i < (wavere + 1) * 27; i++) {
                curPiecePiBuffer[i] = ips[i - (wavere * 27)];
            }
        } else if (curPiecePiBuffer != null) {
            for (int i = wavere * 27; i < curPiecePiBuffer.length; i++) {
                curPiecePiBuffer[i] = ips[i - (wavere * 27)];
            }
        }
        wavere++;

        if (wavere * 27 >= curPieceLength) {
            wavere = 0x0;
            SpO2PieceData pieceFloatData = new SpO2PieceData();
            fillPieceData(pieceFloatData);
            callbackPieceData(pieceFloatData);
            if (lastPieceFlag == 0) {
                sendCommand(CommandBuilder.requestPieceConfig(1));
                nextReqCmd = 0x9C0100;
                startTimeout(communicateCallback);
            } else {
                continueSync();
            }
        }
    }

    /**
     * 类型1第2组数据的处理方法
     */
    protected void receivePrSampleFrame(byte[] frame) {
        // Group 2 of type 1. On completion, a PI group is fetched next when the piece header
        // announced one; otherwise the piece is delivered. The startTimeout at the end covers both
        // the group 3 request and the next piece config request, but is skipped when continueSync
        // takes over.
        short[] ads = DataParser2.parsePieceData(frame);
        if (curPiecePrBuffer != null && (wavere + 1) * 27 < curPiecePrBuffer.length) {
            for (int i = wavere * 27; i < (wavere + 1) * 27; i++) {
                curPiecePrBuffer[i] = ads[i - (wavere * 27)];
            }
        } else if (curPiecePrBuffer != null) {
            for (int i = wavere * 27; i < curPiecePrBuffer.length; i++) {
                curPiecePrBuffer[i] = ads[i - (wavere * 27)];
            }
        }
        wavere++;
        if (wavere * 27 >= curPieceLength) {
            wavere = 0;
            if (isExistPi) {
                curPiecePiBuffer = new int[curPieceLength];
                sendCommand(CommandBuilder.requestPieceData(1, 3, curPieceIndex, curPiecePackageCount, 0));
                nextReqCmd = 0x9D0103;
            } else {
                SpO2PieceData pieceFloatData = new SpO2PieceData();
                fillPieceData(pieceFloatData);
                callbackPieceData(pieceFloatData);
                if (lastPieceFlag != 0) {
                    continueSync();
                    return;
                }
                sendCommand(CommandBuilder.requestPieceConfig(1));
                nextReqCmd = 0x9C0100;
            }
            startTimeout(communicateCallback);
        }
    }

    /**
     * 类型1第1组数据（血氧）的处理方法
     */
    protected void receiveSpo2SampleFrame(byte[] frame) {
        // Group 1 of type 1, with values masked to 7 bits. wavere counts accepted frames and is
        // reset to 0 before group 2 is requested from packet 0, matching the packet number check
        // in the 0xED handler.
        short[] ads = DataParser2.parsePieceData(frame);
        if (curPieceSpo2Buffer != null && (wavere + 1) * 27 < curPieceSpo2Buffer.length) {
            for (int i = wavere * 27; i < (wavere + 1) * 27; i++) {
                curPieceSpo2Buffer[i] = ads[i - (wavere * 27)] & 0x7f;
            }
        } else {
            if (curPieceSpo2Buffer != null)
                for (int i = wavere * 27; i < curPieceSpo2Buffer.length; i++) {
                    curPieceSpo2Buffer[i] = ads[i - (wavere * 27)] & 0x7f;
                }
        }
        wavere++;
        if (wavere * 27 >= curPieceLength) {
            wavere = 0;
            curPiecePrBuffer = new int[curPieceLength];
            sendCommand(CommandBuilder.requestPieceData(1, 2, curPieceIndex, curPiecePackageCount, 0));
            nextReqCmd = 0x9D0102;
            startTimeout(communicateCallback);

        }

    }

    /**
     * 类型3第3组数据的处理方法
     */
    protected void receivePiSampleFrame(byte[] frame) {
        // Extended frames carry 21 values each, so completion needs wavere * 21 to reach
        // curPieceLength. With 100 samples that is 5 frames, the last writing indexes 84 to 99.
        short[] ips = DataParser2.parseExtendedPieceData(frame);
        if (IPBufferfor != null && (wavere + 1) * 21 < IPBufferfor.length) {
            for (int i = wavere * 21; i < (wavere + 1) * 21; i++) {
                IPBufferfor[i] = ips[i - (wavere * 21)];
            }
        } else if (piBufferfor != null) {
            for (int i = wavere * 21; i < IPBufferfor.length; i++) {
                IPBufferfor[i] = ips[i - (wavere * 21)];
            }
        }
        wavere++;

        if (wavere * 21 >= curPieceLength) {
            wavere = 0x0;
            PrPieceData pieceFloatData = new PrPieceData();
            fillPieceData(pieceFloatData);
            callbackPieceData(pieceFloatData);
            if (lastPieceFlag == 0) {
                sendCommand(CommandBuilder.requestPieceConfig(1));
                nextReqCmd = 0x9C0100;
                startTimeout(communicateCallback);
            } else {
                continueSync();
            }
        }

    }

    /**
     * 类型3第2组数据的处理方法
     */
    protected void receivePrSampleFrameF(byte[] frame) {
        // Group 2 of type 3; count and wavere are reset on completion. Group 3 follows only when
        // isExistPi is set; otherwise a PrPieceData without a third channel is delivered.
        short[] ads = DataParser2.parseExtendedPieceData(frame);
        if (piBufferfor != null && (wavere + 1) * 21 < piBufferfor.length) {
            for (int i = wavere * 21; i < (wavere + 1) * 21; i++) {
                piBufferfor[i] = ads[i - (wavere * 21)];
            }
        } else if (piBufferfor != null) {
            for (int i = wavere * 21; i < piBufferfor.length; i++) {
                piBufferfor[i] = ads[i - (wavere * 21)];
            }
        }
        wavere++;
        if (wavere * 21 >= curPieceLength) {
            count = 0;
            wavere = 0x0;

            if (isExistPi) {
                IPBufferfor = new int[curPieceLength];
                sendCommand(CommandBuilder.requestExtendedPieceData(3, 3, curPieceIndex, curPiecePackageCount, 0));
                nextReqCmd = 0x9D0303;
            } else {

                PrPieceData pieceFloatData = new PrPieceData();
                fillPieceData(pieceFloatData);
                callbackPieceData(pieceFloatData);
                if (lastPieceFlag != 0) {
                    continueSync();
                    return;
                }
                sendCommand(CommandBuilder.requestPieceConfig(1));
                nextReqCmd = 0x9C0100;
            }
            startTimeout(communicateCallback);
        }
    }

    /**
     * 类型3第1组数据的处理方法
     */
    protected void receiveSpo2WaveFrameF(byte[] frame) {
        // Group 1 of type 3, 21 values per frame into prBuffer. On completion, group 2 is
        // requested from packet 0 into a new piBufferfor.
        short[] value = DataParser2.parseExtendedPieceData(frame);
        if (prBuffer != null && (wavere + 1) * 21 < prBuffer.length) {
            for (int i = wavere * 21; i < (wavere + 1) * 21; i++) {
                prBuffer[i] = value[i - (wavere * 21)];
            }
        } else if (prBuffer != null) {
            for (int i = wavere * 21; i < prBuffer.length; i++) {
                prBuffer[i] = value[i - (wavere * 21)];
            }
        }
        wavere++;
        if (wavere * 21 >= curPieceLength) {
            count = 0;
            wavere = 0x0;
            piBufferfor = new int[curPieceLength];
            sendCommand(CommandBuilder.requestExtendedPieceData(3, 2, curPieceIndex, curPiecePackageCount, 0));
            nextReqCmd = 0x9D0302;
            startTimeout(communicateCallback);

        }
    }

    /**
     * 请求类型4数据
     */
    protected void requestPrWave() {
        // Starts a type 4 piece: allocates piBuffer and requests group 1 from packet 0. Accepted
        // frames come through the 0xED sub-type 0x04 branch to receivePiFrame.
        piBuffer = new int[curPieceLength];
        sendCommand(CommandBuilder.requestExtendedPieceData(4, 1, curPieceIndex, curPiecePackageCount, 0));
        nextReqCmd = 0x9D0401;
        startTimeout(communicateCallback);
    }

    /**
     * 请求类型1数据
     */
    protected void requestSpo2Wave() {
        // Starts a type 1 piece. Its frames come through the 0xED sub-type 0x01 branch to
        // receiveSpo2SampleFrame.
        curPieceSpo2Buffer = new int[curPieceLength];
        sendCommand(CommandBuilder.requestPieceData(1, 1, curPieceIndex, curPiecePackageCount, 0));
        nextReqCmd = 0x9D0101;
        startTimeout(communicateCallback);
    }

    /**
     * 请求类型3数据
     */
    protected void requestPiWave() {
        // Starts a type 3 piece. Its frames come through the 0xED sub-type 0x03 branch to
        // receiveSpo2WaveFrameF.
        prBuffer = new int[curPieceLength];
        sendCommand(CommandBuilder.requestExtendedPieceData(3, 1, curPieceIndex, curPiecePackageCount, 0));
        nextReqCmd = 0x9D0301;
        startTimeout(communicateCallback);
    }

    protected void startIdleTimer() {
        // Schedules a single IdleTimeoutTask five seconds ahead, and only while idleTimer is null,
        // so a second call does not push the deadline back. cancelIdleTimer resets the field.
        if (idleTimer == null) {
            idleTimer = new Timer();
            idleTimer.schedule(new IdleTimeoutTask(this), 5000L);
        }
    }

}
