/*
 * Runs a byte-stream protocol for a pulse-oximetry device. onReceive queues incoming bytes, and a
 * single ReceiveThread reads them one header byte at a time, reads a fixed-size body for that
 * header and dispatches it. In sync state 3, each 0xe0 count reply either starts a batched fetch
 * of that data type or asks for the next count, in the order 0, 1, 2, 3, and then the piece phase
 * (0xd0 header, 0xd2/0xd3 packets) runs. Batched fetches use a ten-packet window with sequence
 * numbers, resend requests and a last-packet flag. Realtime mode sends start commands, arms watch
 * timers and feeds 0xeb packets to callbacks. Most state (state, sequence, pieceIndex,
 * pendingCommand, counts, buffers, callbacks) is inherited and shared between caller threads and
 * the receive thread.
 */
package com.valberia.spo2.code.protocol;

import com.valberia.spo2.code.bean.DayStepsData;
import com.valberia.spo2.code.bean.FiveMinStepsData;
import com.valberia.spo2.code.bean.PieceData;
import com.valberia.spo2.code.bean.RealtimeSpo2Data;
import com.valberia.spo2.code.bean.RealtimeWaveData;
import com.valberia.spo2.code.bean.SpO2PointData;
import com.valberia.spo2.code.bean.Spo2WavePieceData;
import com.valberia.spo2.code.bean.SystemParameter;
import com.valberia.spo2.code.callback.CancelConnectCallback;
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
import com.valberia.spo2.code.tools.DataParser2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The fields used here without a declaration (state, length, sequence, pieceIndex, the counts,
 * queues, timers and callbacks) come from the base class, so any change to their meaning there
 * affects every branch of the receive loop.
 */
public class DeviceProtocol extends com.valberia.spo2.code.base.BaseDeviceProtocol {

	/**
	 * Created lazily by onReceive and set back to null by stopReceiving, so the next incoming data
	 * starts a fresh thread.
	 */
	public ReceiveThread receiveThread = null;

	/**
	 * Copies the 27 values of one piece packet into spo2Data at offset pieceIndex*27, keeping only
	 * the low 7 bits of each. With length 60, pieces 0 and 1 fill slots 0..53 through the first
	 * branch, and piece 2 fails 81 < 60 and copies only slots 54..59, so the array is never
	 * overrun.
	 */
	protected void onSpo2Packet(byte[] buffer) {
		short[] raw = DataParser2.parsePieceSegment(buffer);
		int spo2Byte = 0;
		if (spo2Data != null && (pieceIndex + 1) * 27 < spo2Data.length) {
			for (int i = pieceIndex * 27; i < (pieceIndex + 1) * 27; i++) {
				spo2Byte = raw[i - pieceIndex * 27] & 0x7f;
				spo2Data[i] = spo2Byte;
			}
		} else if (spo2Data != null) {
			for (int i = pieceIndex * 27; i < spo2Data.length; i++) {
				spo2Byte = raw[i - pieceIndex * 27] & 0x7f;
				spo2Data[i] = spo2Byte;
			}
		}
		pieceIndex += 1;
		// Completion is tested against the inherited length, not the array size; with length 60
		// this is true after the third piece, since 3*27 = 81 >= 60.
		if (pieceIndex * 27 >= length) {
			packetCount = 0;
			pieceIndex = 0;
			onPieceComplete();
		}
	}

	/**
	 * Same copy scheme as onSpo2Packet but without masking; unlike that method it does not reset
	 * packetCount and it does not finish the sync.
	 */
	protected void onPrPacket(byte[] buffer) {
		short[] raw = DataParser2.parsePieceSegment(buffer);
		if (prData != null && (pieceIndex + 1) * 27 < prData.length) {
			for (int i = pieceIndex * 27; i < (pieceIndex + 1) * 27; i++) {
				prData[i] = raw[i - pieceIndex * 27];
			}
		} else {
			if(prData != null) {
				for (int i = pieceIndex * 27; i < prData.length; i++) {
					prData[i] = raw[i - pieceIndex * 27];
				}
			}
		}
		pieceIndex += 1;
		if (pieceIndex * 27 >= length) {
			// After the last PR piece it asks for piece data with argument 1 and re-arms the
			// response timeout rather than delivering anything.
			pieceIndex = 0;
			sendCommand(CommandBuilder.pieceData(1));
			pendingCommand = 10486017;
			startResponseTimeout(syncCallback);
		}
	}

	/**
	 * Packages the collected arrays and delivers them. When deleting, the receiver is left running
	 * so the 0xd1 delete reply can still be parsed; otherwise receiving stops and the session is
	 * reset. notifySyncComplete runs in both branches.
	 */
	private void onPieceComplete() {
		Spo2WavePieceData pieceData = new Spo2WavePieceData();
		fillPieceData(pieceData);
		deliverPieceData(pieceData);
		if (ValberiaSdk.isDelete) {
			sendCommand(CommandBuilder.deleteData(0));
		} else {
			stopReceiving();
			cancelResponseTimeout();
			resetSession();
		}
		notifySyncComplete();
	}

	private void fillPieceData(PieceData pieceData) {
		pieceData.setDataType(dataType);
		pieceData.setTotalNumber(totalNumber);
		pieceData.setCaseCount(caseCount);
		// PI support is always recorded as 0 for these pieces.
		pieceData.setSupportPI(0);
		pieceData.setLength(length);
		pieceData.setStartTime(startTime);
		pieceData.setSpo2Data(spo2Data);
		pieceData.setPrData(prData);
	}

	@Override
	public void setCalorie(int height, int weight,
                           SystemParameter.StepsSensitivity stepsSensitivity, SetCalorieCallback callback) {
	}

	@Override
	public void setStepsTime(int startTime, int endTime,
			SetStepsTimeCallback callback) {
	}

	@Override
	public void setHeight(int height, SetHeightCallback callback) {
	}

	@Override
	public void setWeight(int weight, SetWeightCallback callback) {
	}

	/**
	 * Always reports failure with code 0xff at once and sends nothing to the device.
	 */
	@Override
	public void setStorageMode(SystemParameter.StorageMode storageMode,
			StorageModeCallback callback) {
		if (callback != null) {
			callback.onFail(0xff);
		}
	}

	@Override
	public void cancelConnect(CancelConnectCallback callback) {
	}

	@Override
	public void deleteData(DeleteDataCallback callback) {
		// wr.get() is read immediately, so the field ends up holding an ordinary reference to the
		// callback.
		WeakReference<DeleteDataCallback> wr = new WeakReference<DeleteDataCallback>(
				callback);
		deleteCallback = wr.get();
		// State 6 makes the 0xd1 reply handler report to deleteCallback instead of syncCallback.
		state = 6;
		sendCommand(CommandBuilder.deleteData(0));
	}

	@Override
	public void getFirmwareVersion(GetFirmwareVersionCallback callback) {
	}

	@Override
	public void getStorageMode(GetStorageModeCallback callback) {
		if (callback != null) {
			callback.onFail(0xff);
		}
	}

	@Override
	public void getOriginalData(OriginalDataCallback callback) {
	}

	@Override
	public void startRealtime(RealtimeCallback callback) {
		// Both guards make repeated calls no-ops, so the start commands are not resent and no
		// second timer is created.
		if (busy == true) {
			return;
		}
		if (realtimeStarted == true) {
			return;
		}
		if (callback != null) {
			WeakReference<RealtimeCallback> wr = new WeakReference<RealtimeCallback>(
					callback);
			realtimeCallback = wr.get();
		}
		realtimeStarted = true;
		// Sends realtime(0) and arms the wave watch, waits with delay(1000), then sets state 4 and
		// sends realtime(1) with the data watch.
		sendCommand(CommandBuilder.realtime(0));
		startWaveWatch(realtimeCallback);
		delay(1000);
		// State 4 is what resumeRealtime checks to choose realtimeCallback for its timeout.
		state = 4;
		sendCommand(CommandBuilder.realtime(1));
		startDataWatch(realtimeCallback);
		if (realtimeTimer == null) {
			realtimeTimer = new Timer();
			// The watch task first runs 5500 ms after start and then every 4500 ms; the timer is
			// only created when none exists, and stopRealtimeTimer clears it.
			realtimeTimer.schedule(new RealtimeWatchTask(this), 5500, 4500);
		}
	}

	@Override
	public void startRealtimeSpO2(RealtimeSpO2Callback callback) {
		// Unlike startRealtime there is no realtimeStarted guard here, and only realtime(1) is
		// sent, under state 7.
		if (busy) {
			return;
		}
		if (callback != null) {
			WeakReference<com.valberia.spo2.code.callback.RealtimeSpO2Callback> wr = new WeakReference<com.valberia.spo2.code.callback.RealtimeSpO2Callback>(
					callback);
			realtimeSpO2Callback = wr.get();
		}
		state = 7;
		sendCommand(CommandBuilder.realtime(1));
		scheduleTimeout();
		if (realtimeTimer == null) {
			realtimeTimer = new Timer();
			realtimeTimer.schedule(new RealtimeSpO2WatchTask(this), 5500, 4500);
		}
	}

	@Override
	public void onReceive(byte[] data) {
		// Each byte is boxed into the shared queue; if the queue is null the bytes are dropped,
		// but a thread is still started.
		if(receiveQueue != null) {
			for (int i = 0; i < data.length; i++) {
				receiveQueue.offer(data[i]);
			}
		}
		if (receiveThread == null) {
			receiveThread = new ReceiveThread(receiveQueue);
			receiveThread.start();
		}
	}
	
	/**
	 * Single consumer of the receive queue; it polls continuously and does not sleep.
	 */
	public class ReceiveThread extends Thread {
		
		private ConcurrentLinkedQueue<Byte> queue = null;
		private boolean running = false;
		/**
		 * Sized well above the largest read, which is a header byte plus a 19-byte body.
		 */
		private byte[] buffer = new byte[128];
		
		public ReceiveThread(ConcurrentLinkedQueue<Byte> queue) {
			this.queue = queue;
			this.running = true;
		}
		
		/**
		 * Only clears the flag; readInto and run notice it at their next check, and each case then
		 * returns without dispatching a partial packet.
		 */
		public void stopRunning() {
			running = false;
		}
		
		// Waits until the requested bytes have been queued or the thread is stopped
		public void readInto(byte[] data, int offset, int length) {
			// When the queue is empty, i-- cancels the loop increment so the same slot is retried.
			// If running turns false midway, the buffer is left partly filled, which is why every
			// caller re-checks running after reading.
			for(int i = offset; i < offset + length && running; i++) {
				if(queue != null && !queue.isEmpty()) {
					data[i] = queue.poll().byteValue();
				} else {
					i--;
				}
			}
		}
		
		/**
		 * Reads one header byte and then that header's fixed body length. A header byte not listed
		 * here is consumed and dropped, and the next byte is treated as a header.
		 */
		public void run() {
			while(running) {
				if(queue != null && !queue.isEmpty()) {
					readInto(buffer, 0, 1);
					if(!running) {
						return;
					}
					switch (buffer[0]) {
					case  (byte) 0xd0: {
						readInto(buffer, 1, 13);
						if(!running) {
							return;
						}
						// The low 3 bits select the target array: 0 allocates prData, 1 allocates
						// spo2Data, and any other value requests nothing.
						int scale = buffer[1] & 0x07;
						startTime = DataParser2.parseStartTime(buffer);
						// The length comes from three 7-bit groups in bytes 10, 11 and 12, lowest
						// first. For example 0x05, 0x01, 0x00 gives 5 | 128 = 133. The 0xffffffff
						// mask keeps all bits of the int.
						int temp1 = (buffer[10] & 0x7f) | ((buffer[11] & 0x7f) << 7) & 0xffff;
						int temp2 = ((buffer[12] & 0x7f) << 14) | temp1;
						length = temp2 & 0xffffffff;
						if(length > 0) {
							switch (scale) {
							case 0:
								prData = new int[length];
								sendCommand(CommandBuilder.prData(0, 0));
								pendingCommand = 10617088;
								startResponseTimeout(syncCallback);
								break;
							case 1:
								spo2Data = new int[length];
								sendCommand(CommandBuilder.spo2Data(0, 0));
								pendingCommand = 10682624;
								startResponseTimeout(syncCallback);
								break;
							default:
								break;
							}
						} else {
							stopReceiving();
							cancelResponseTimeout();
							if(count0 == 0 && count1 == 0 && count2 == 0 && count3 == 0) {
								notifyNoData();
							} else {
								notifySyncComplete();
							}
							resetSession();
						}
						break;
					}
					case (byte) 0xd1: {
						readInto(buffer, 1, 3);
						if(!running) {
							return;
						}
						cancelResponseTimeout();
						// A first-stage reply (0x00) triggers the second delete command. A 0x01
						// reply carries the result in byte 2, where 0 is success. It reaches
						// syncCallback in state 3 and deleteCallback in state 6, and no callback
						// in any other state.
						if(buffer[1] == 0x00) {
							sendCommand(CommandBuilder.deleteData(1));
						} else if(buffer[1] == 0x01) {
							stopReceiving();
							resetSession();
							int rs = buffer[2] & 0x7f;
							if(rs == 0) {
								if(state == 3) {
									if(syncCallback != null) {
										syncCallback.onDeleteSuccess();
									}
								} else if(state == 6) {
									if(deleteCallback != null) {
										deleteCallback.onSuccess();
									}
								}
							} else {
								if(state == 3) {
									if(syncCallback != null) {
										syncCallback.onDeleteFail();
									}
								} else if(state == 6) {
									if(deleteCallback != null) {
										deleteCallback.onFail(0x01);
									}
								}
							}
						}
						break;
					}
					case (byte) 0xd2: {
						// The response timeout is re-armed before the body read, so a watchdog is
						// running while readInto waits for the 19 bytes.
						startResponseTimeout(syncCallback);
						readInto(buffer, 1, 19);
						if(!running) {
							return;
						}
						onPrPacket(buffer);
						break;
					}
					case (byte) 0xd3: {
						startResponseTimeout(syncCallback);
						readInto(buffer, 1, 19);
						if(!running) {
							return;
						}
						onSpo2Packet(buffer);
						break;
					}
					case (byte) 0xe0: {
						readInto(buffer, 1, 6);
						if(!running) {
							return;
						}
						// The count is two 7-bit groups, with byte 4 low and byte 5 high. For
						// example 0x10, 0x02 gives 16 | 256 = 272.
						int b4 = buffer[4] & 0x7f;
						int b5 = buffer[5] & 0x7f;
						int temp = (b5 << 7) & 0xffff | b4;
						if(state == 2) {
							cancelResponseTimeout();
							if(calorieCallback != null) {
								calorieCallback.onSuccess(sensitivity, temp);
							}
						} else if(state == 3) {
							// The low 3 bits of byte 1 give the count type. A positive count
							// starts a fresh list and that type's fetch; zero skips to the next
							// count request. After type 3 comes the piece phase.
							int type = buffer[1] & 0x07;
							if(type == 0) {
								count0 = temp;
								if(count0 > 0) {
									spo2Points = new ArrayList<SpO2PointData>();
									sendCommand(CommandBuilder.spo2Points(0));
									pendingCommand = 9502976;
									startResponseTimeout(syncCallback);
								} else {
									sendCommand(CommandBuilder.dataCount(1));
									pendingCommand = 9437441;
									startResponseTimeout(syncCallback);
								}
							} else if(type == 1) {
								count1 = temp;
								if(count1 > 0) {
									stepsDayList = new ArrayList<DayStepsData>();
									sendCommand(CommandBuilder.daySteps(0));
									pendingCommand = 9568512;
									startResponseTimeout(syncCallback);
								} else {
									sendCommand(CommandBuilder.dataCount(2));
									pendingCommand = 9634048;
									startResponseTimeout(syncCallback);
								}
							} else if(type == 2) {
								count2 = temp;
								if(count2 > 0) {
									stepsFiveMinList = new ArrayList<FiveMinStepsData>();
									sendCommand(CommandBuilder.fiveMinStepsInfo(1));
									pendingCommand = 9437442;
									startResponseTimeout(syncCallback);
								} else {
									sendCommand(CommandBuilder.dataCount(3));
									pendingCommand = 9437443;
									startResponseTimeout(syncCallback);
								}
							} else if(type == 3) {
								count3 = temp;
								if(count3 > 0) {
									sendCommand(CommandBuilder.ecgInfo(0));
									pendingCommand = 9765120;
									startResponseTimeout(syncCallback);
								} else {
									sendCommand(CommandBuilder.pieceData(0));
									pendingCommand = 10486016;
									startResponseTimeout(syncCallback);
								}
							}
						}
						break;
					}
					case (byte) 0xe1: {
						readInto(buffer, 1, 10);
						if(!running) {
							return;
						}
						// The record is added before its sequence is checked, so a mismatched
						// packet is already in the list when the removal loop below runs.
						SpO2PointData spo2Point = DataParser2.parseSpO2Point(buffer);
						spo2Points.add(spo2Point);
						// A sequence of 10 marks a finished window or a pending resend, so it
						// wraps to 0 before the next packet's low-nibble sequence is compared.
						if(sequence == 10) {
							sequence = 0;
						}
						if(sequence == (buffer[1] & 0x0f)) {
							sequence++;
							// A full window of ten without the 0x40 last flag asks for the next
							// window with argument 1. The last flag instead acknowledges with 0x7f
							// when deleting or 0x7e otherwise, then moves to count type 1.
							if(sequence == 10 && (buffer[1] & 0x40) == 0) {
								sendCommand(CommandBuilder.spo2Points(1));
								pendingCommand = 9502976;
								startResponseTimeout(syncCallback);
							} else {
								if((buffer[1] & 0x40) != 0) {
									if(ValberiaSdk.isDelete) {
										sendCommand(CommandBuilder.spo2Points(0x7f));
									} else {
										sendCommand(CommandBuilder.spo2Points(0x7e));
									}
									delay(500);
									sequence = 0;
									sendCommand(CommandBuilder.dataCount(1));
									pendingCommand = 9437441;
									startResponseTimeout(syncCallback);
									deliverSpO2Points(spo2Points);
								}
							}
						} else {
							delay(500);
							if(queue != null) {
								queue.clear();
							}
							// Removes sequence+1 records: the ones accepted in this window plus
							// the mismatched one. If 3 was expected and 4 arrived, 4 records are
							// removed. Sequence 10 then restarts numbering after the resend
							// request (argument 2).
							for(int i = 0; i <= sequence; i++) {
								spo2Points.remove(spo2Points.size() - 1);
							}
							sequence = 10;
							sendCommand(CommandBuilder.spo2Points(2));
							pendingCommand = 9502976;
							startResponseTimeout(syncCallback);
						}
						break;
					}
					case (byte) 0xe2: {
						startResponseTimeout(syncCallback);
						readInto(buffer, 1, 10);
						if(!running) {
							return;
						}
						// Same window, acknowledge and resend scheme as the SpO2 points, applied
						// to day-step records, and it finishes by requesting count type 2.
						DayStepsData stepsDay = DataParser2.parseDaySteps(buffer);
						stepsDayList.add(stepsDay);
						if(sequence == 10) {
							sequence = 0;
						}
						if(sequence == (buffer[1] & 0x0f)) {
							sequence++;
							if(sequence == 10 && (buffer[1] & 0x40) == 0) {
								sendCommand(CommandBuilder.daySteps(1));
								pendingCommand = 9568512;
								startResponseTimeout(syncCallback);
							} else {
								if((buffer[1] & 0x40) != 0) {
									if(ValberiaSdk.isDelete) {
										sendCommand(CommandBuilder.daySteps(0x7f));														
									} else {
										sendCommand(CommandBuilder.daySteps(0x7e));
									}
									delay(500);
									sequence = 0;
									pendingCommand = 9634048;
									startResponseTimeout(syncCallback);
									sendCommand(CommandBuilder.dataCount(2));
									deliverDaySteps(stepsDayList);
								}
							}
						} else {
							delay(500);
							if(queue != null) {
								queue.clear();
							}
							for(int i = 0; i <= sequence; i++) {
								stepsDayList.remove(stepsDayList.size() - 1);
							}
							sequence = 10;
							sendCommand(CommandBuilder.daySteps(2));
							pendingCommand = 9568512;
							startResponseTimeout(syncCallback);
						}
						break;
					}
					case (byte) 0xe3: {
						// The record object is created before the body is read; a stop in mid-read
						// leaves it allocated but unused.
						fiveMinStepsData = new FiveMinStepsData();
						readInto(buffer, 1, 8);
						if(!running) {
							return;
						}
						// The year is stored as an offset from 2000, the month uses the low 4 bits
						// and the day the low 5 bits.
						int year = (buffer[1] & 0x7f) + 2000;
						int month = buffer[2] & 0x0f;
						int day = buffer[3] & 0x1f;
						int b6 = buffer[6] & 0x7f;
						int b7 = buffer[7] & 0x7f;
						// This local length shadows the inherited length field, so the piece-phase
						// length is left untouched. The step array holds two slots per unit of
						// this length.
						int length = ((b7 << 7) | b6) & 0xffff;

						fiveMinStepsData.setYear(year);
						fiveMinStepsData.setMonth(month);
						fiveMinStepsData.setDay(day);
						fiveMinStepsData.setLength(length);
						stepFiveData = new short[length * 2];

						sendCommand(CommandBuilder.fiveMinSteps(0));
						pendingCommand = 9699584;
						startResponseTimeout(syncCallback);
						break;
					}
					case (byte) 0xe4: {
						readInto(buffer, 1, 16);
						if(!running) {
							return;
						}
						short[] stepData = DataParser2.parseFiveMinSteps(buffer);
						if(sequence == 10 ) {
							sequence = 0;
						}
						// Each packet carries 6 values written at pieceIndex*6; the else branch
						// truncates the final packet to the array's end.
						if(stepFiveData != null && (pieceIndex + 1) * 6 < stepFiveData.length) {
							for(int i = pieceIndex * 6; i < (pieceIndex + 1) * 6; i++) {
								stepFiveData[i] = stepData[i - pieceIndex * 6];
							}
						} else if(stepFiveData != null) {
							for(int i = pieceIndex * 6; i < stepFiveData.length; i++) {
								stepFiveData[i] = stepData[i - pieceIndex * 6];
							}
						}
						// pieceIndex advances only on a matching sequence. A record is finished
						// when the last flag is set and the array is full; the next record's info
						// is then requested while fewer than count2 records have been collected.
						if(sequence == (buffer[1] & 0x0f)) {
							sequence++;
							pieceIndex++;
							if(sequence == 10 && (buffer[1] & 0x40) == 0) {
								sendCommand(CommandBuilder.fiveMinSteps(1));
								pendingCommand = 9699584;
								startResponseTimeout(syncCallback);
							} else if((buffer[1] & 0x40) != 0 && pieceIndex * 6 >= stepFiveData.length) {
								sequence = 0;
								pieceIndex = 0;
								fiveMinStepsData.setStepFiveDataBean(stepFiveData);
								stepsFiveMinList.add(fiveMinStepsData);
								if(ValberiaSdk.isDelete) {
									sendCommand(CommandBuilder.fiveMinSteps(0x7f));													
								} else {
									sendCommand(CommandBuilder.fiveMinSteps(0x7e));
								}
								delay(500);
								if(stepsFiveMinList.size() < count2) {
									sendCommand(CommandBuilder.fiveMinStepsInfo(1));
									pendingCommand = 9634048;
									startResponseTimeout(syncCallback);
								} else {
									sendCommand(CommandBuilder.dataCount(3));
									pendingCommand = 9765120;
									startResponseTimeout(syncCallback);
									deliverFiveMinSteps(stepsFiveMinList);
								}
							}
						} else {
							delay(100);
							// Rewinds pieceIndex to the start of the current window. For example,
							// pieceIndex 24 with sequence 4 goes back to 20, so the resent packets
							// overwrite the values already written.
							pieceIndex = pieceIndex - sequence;
							sequence = 10;
							if(receiveQueue != null) {
								receiveQueue.clear();
							}
							sendCommand(CommandBuilder.fiveMinSteps(2));
							pendingCommand = 9699584;
							startResponseTimeout(syncCallback);
						}
						break;
					}
					case (byte) 0xe5: {
						readInto(buffer, 1, 17);
						if(!running) {
							return;
						}
						ecgData = DataParser2.parseEcgInfo(buffer);
						// The sample array is sized from the parsed info. Data packets for it are
						// requested with ecgData(0); no response timeout is armed in this branch.
						ecgSamples = new int[ecgData.getSize()];
						sendCommand(CommandBuilder.ecgData(0));
						pendingCommand = 9830656;
						break;
					}
					case (byte) 0xe6: {
						readInto(buffer, 1, 16);
						if(!running) {
							return;
						}
						int[] sampleData = DataParser2.parseEcgSamples(buffer);
						if(sequence == 10) {
							sequence = 0;
						}
						// Same 6-values-per-packet copy and windowing as the five-minute steps,
						// filling ecgSamples.
						if(ecgSamples != null && (pieceIndex + 1) * 6 < ecgSamples.length) {
							for(int i = pieceIndex * 6; i < (pieceIndex + 1) * 6; i++) {
								ecgSamples[i] = sampleData[i - pieceIndex * 6];
							}
						} else if(ecgSamples != null) {
							for(int i = pieceIndex * 6; i < ecgSamples.length; i++) {
								ecgSamples[i] = sampleData[i - pieceIndex * 6];
							}
						}
						if(sequence == (buffer[1] & 0x0f)) {
							sequence++;
							pieceIndex++;
							if(sequence == 10 && (buffer[1] & 0x40) == 0) {
								sendCommand(CommandBuilder.ecgData(1));
								pendingCommand = 9765120;
								startResponseTimeout(syncCallback);
							} else if((buffer[1] & 0x40) != 0 && pieceIndex * 6 >= ecgData.getSize()) {
								ecgData.setUploadCount(count3);
								ecgData.setCurrentCount(currentCount);
								ecgData.setEcgData(ecgSamples);
								sequence = 0;
								pieceIndex = 0;
								if(ValberiaSdk.isDelete) {
									sendCommand(CommandBuilder.ecgData(0x7f));													
								} else {
									sendCommand(CommandBuilder.ecgData(0x7e));
								}
								delay(500);
								deliverEcgData(ecgData);
								// currentCount counts the ECG records already fetched. While it is
								// below count3 the next record's info is requested; after that it
								// is reset and the piece phase begins.
								if(currentCount < count3) {
									currentCount++;
									sendCommand(CommandBuilder.ecgInfo(1));
									pendingCommand = 9765120;
									startResponseTimeout(syncCallback);
								} else {
									currentCount = 0;
									sendCommand(CommandBuilder.pieceData(0));
									pendingCommand = 10486016;
									startResponseTimeout(syncCallback);
								}
							}
						} else {
							delay(100);
							pieceIndex = pieceIndex - sequence;
							sequence = 10;
							if(receiveQueue != null) {
								receiveQueue.clear();
							}
							sendCommand(CommandBuilder.ecgData(2));
							pendingCommand = 9830656;
							startResponseTimeout(syncCallback);
						}
						break;
					}
					case (byte) 0xf1: {
						readInto(buffer, 1, 9);
						if(!running) {
							return;
						}
						// The 9-byte body is read and ignored. pendingCommand and the timeout are
						// set before the reply is sent.
						pendingCommand = 8585475;
						startResponseTimeout(syncCallback);
						sendCommand(CommandBuilder.deviceInfoReply());
						break;
					}
					case (byte) 0xf3: {
						readInto(buffer, 1, 2);
						if(!running) {
							return;
						}
						sendCommand(CommandBuilder.systemSetting(0, 0x18));
						pendingCommand = 8651012;
						startResponseTimeout(syncCallback);
						break;
					}
					case (byte) 0xf4: {
						readInto(buffer, 1, 2);
						if(!running) {
							return;
						}
						// dataCount(0) begins the chain of count requests handled under 0xe0.
						sendCommand(CommandBuilder.dataCount(0));
						pendingCommand = 9437440;
						startResponseTimeout(syncCallback);
						break;
					}
					case (byte) 0xeb: {
						// The second byte selects the subtype: 0 is wave data, 1 is SpO2 values
						// and 0x7f is the end. Any other subtype reads nothing more.
						readInto(buffer, 1, 1);
						if(!running) {
							return;
						}
						if(buffer[1] == 0x00) {
							//realtime wave data upload
							readInto(buffer, 2, 4);
							if(!running) {
								return;
							}
							// The wave watch is re-armed on every wave packet.
							startWaveWatch(realtimeCallback);
							RealtimeWaveData waveData = DataParser2.parseRealtimeWave(buffer);
							if(realtimeCallback != null) {
								realtimeCallback.onRealtimeWaveData(waveData.getSignal(), waveData.getPrSound(), waveData.getWave(), waveData.getBar(), waveData.getFingerOut());
							}
						} else if(buffer[1] == 0x01) {
							//realtime spo2 data upload
							readInto(buffer, 2, 6);
							if(!running) {
								return;
							}
							// The data watch is cancelled first and re-armed only when the parsed
							// result is non-null.
							cancelDataWatch();
							RealtimeSpo2Data spo2Result = DataParser2.parseRealtimeSpo2(buffer);
							if(realtimeCallback != null) {
								if(spo2Result != null) {
									startDataWatch(realtimeCallback);
									realtimeCallback.onSpo2Data(spo2Result.getFlag(), spo2Result.getSpo2(), spo2Result.getPr(), spo2Result.getPi());
								}
							}
							if(realtimeSpO2Callback != null) {
								if(spo2Result != null) {
									startDataWatch(realtimeSpO2Callback);
									realtimeSpO2Callback.onRealtimeSpo2Data(spo2Result.getSpo2(), spo2Result.getPr(), spo2Result.getPi());
								}
							}
						} else if(buffer[1] == 0x7f) {
							//realtime test end
							readInto(buffer, 2, 1);
							if(!running) {
								return;
							}
							// Tears down the flag, receiver, timer, watches and timeout before
							// calling the end callbacks. stopReceiving also stops this thread, so
							// the loop exits after this case.
							realtimeStarted = false;
							stopReceiving();
							stopRealtimeTimer();
							cancelDataWatch();
							cancelResponseTimeout();
							cancelWaveWatch();
							resetRealtime();
							if(realtimeCallback != null) {
								realtimeCallback.onRealtimeEnd();
							}
							if(realtimeSpO2Callback != null) {
								realtimeSpO2Callback.onRealtimeSpo2End();
							}
						}
						break;
					}
					}
				}
			}
		}
	}

	@Override
	public void stopReceiving() {
		if(receiveQueue != null) {
			receiveQueue.clear();
		}
		if(receiveThread != null) {
			receiveThread.stopRunning();
			receiveThread = null;
		}
	}

	@Override
	public void resumeRealtime() {
		if (busy) {
			return;
		}
		// The response timeout is armed with realtimeCallback in state 4 and realtimeSpO2Callback
		// in state 7; in any other state no timeout is armed.
		sendCommand(CommandBuilder.realtime(127));
		pendingCommand = 10158463;
		if (state == 4) {
			startResponseTimeout(realtimeCallback);
		} else if (state == 7) {
			startResponseTimeout(realtimeSpO2Callback);
		}
	}

	/**
	 * Setting the timer to null lets startRealtime or startRealtimeSpO2 create a new one.
	 */
	public void stopRealtimeTimer() {
		if (realtimeTimer != null) {
			realtimeTimer.cancel();
			realtimeTimer = null;
		}
	}

	/**
	 * Cancels the response timeout, then arms a one-shot TimeoutTask after 5000 ms only if no
	 * timeout timer already exists.
	 */
	protected void scheduleTimeout() {
		cancelResponseTimeout();
		if (timeoutTimer == null) {
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimeoutTask(this), 5000);
		}
	}

}
