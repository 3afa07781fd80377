/*
 * Static helpers for device packets: unpacking 12-bit ECG samples into signed shorts, turning a
 * command response into a numeric result code, and an 8-bit additive checksum that the response
 * check relies on. progressCommands calls isChecked, which calls getCheckSum, so a response whose
 * last byte does not match the sum of the other bytes yields -1.
 */
package com.cynenix.micms.connection.process;

import com.cynenix.micms.connection.devices.Commands;
import com.cynenix.mirhythm.algthm.SArrhymiaResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataProgress {

	/**
	 * Every 3 bytes hold two 12-bit samples: low byte plus the low nibble of the middle byte, then
	 * the high nibble of the middle byte plus the third byte. For example, bytes 0x34, 0x12 give
	 * 0x234 = 564, then 564 - 2048 = -1484. Eight samples are decoded only when the packet is
	 * longer than 12 bytes; otherwise four are decoded from the first 6 bytes.
	 */
	public static List<Short> toECGWaveDatas(byte[] xdata) {
		List<Short> ecgWaveDatas = new ArrayList<Short>();
		if (null == xdata || xdata.length < 6) {
			return ecgWaveDatas;
		}
		short data[] = new short[4];
		if (12 < xdata.length) {
			data = new short[8];
		}
		int index = 0;
		// filter 12 bits
		data[0] = (short) (((xdata[0] & 0xFF) | ((xdata[1] & 0x0F) << 8)) & 0x0FFF);
		data[1] = (short) ((((xdata[1] & 0xF0) >> 4) | ((xdata[2] & 0xFF) << 4)) & 0x0FFF);
		data[2] = (short) (((xdata[3] & 0xFF) | ((xdata[4] & 0x0F) << 8)) & 0x0FFF);
		data[3] = (short) ((((xdata[4] & 0xF0) >> 4) | ((xdata[5] & 0xFF) << 4)) & 0x0FFF);

		if (12 < xdata.length) {
			data[4] = (short) (((xdata[6] & 0xFF) | ((xdata[7] & 0x0F) << 8)) & 0x0FFF);
			data[5] = (short) ((((xdata[7] & 0xF0) >> 4) | ((xdata[8] & 0xFF) << 4)) & 0x0FFF);
			data[6] = (short) (((xdata[9] & 0xFF) | ((xdata[10] & 0x0F) << 8)) & 0x0FFF);
			data[7] = (short) ((((xdata[10] & 0xF0) >> 4) | ((xdata[11] & 0xFF) << 4)) & 0x0FFF);
		}
		change12BitToShort(data);
		for (int i = 0, length = data.length; i < length; i++) {
			ecgWaveDatas.add(Short.valueOf(data[(index + i)]));
		}
		return ecgWaveDatas;
	}

	// shift unsigned 12-bit samples into the signed range
	private static void change12BitToShort(short[] iBuffer) {
		// Maps 0..4095 onto -2048..2047 in place, e.g. 2048 becomes 0.
		for (int i = 0; i < iBuffer.length; i++) {
			iBuffer[i] -= 2048;
		}
	}

	// byte 3 of the response is the response code, byte 4 its status
	public static int progressCommands(byte[] receiveDatas, byte[] originCmds) {
		if (null == receiveDatas || receiveDatas.length < 5) {
			return -1;
		}
		boolean result = isChecked(receiveDatas);
		int afterResponse = -1;
		if (result) {
			// Codes 67 and 70 map to 207 and 210 whatever the status byte is. A zero code, or any
			// other code whose status is not 1, gives 201. A status of 1 with an unlisted code
			// leaves -1.
			if (0 != receiveDatas[3]) {
				if (67 == receiveDatas[3]) {
					afterResponse = 207;
				} else if (70 == receiveDatas[3]) {
					afterResponse = 210;
				} else if (1 == receiveDatas[4]) {
					if (64 == receiveDatas[3]) {
						afterResponse = 202;
					} else if (65 == receiveDatas[3]) {
						afterResponse = Arrays.equals(originCmds,
								Commands.mBLE_Record_Off) ? 204
								: 203;
					} else if (66 == receiveDatas[3]) {
						afterResponse = Arrays.equals(originCmds,
								Commands.mBLE_Trans_Off) ? 206
								: 205;
					} else if (69 == receiveDatas[3]) {
						afterResponse = 208;
					}
				} else {
					afterResponse = 201;
				}
			} else {
				afterResponse = 201;
			}
		}
		return afterResponse;
	}

	public static byte getCheckSum(byte[] data) {
		int total = 0;
		// The last byte is skipped because it carries the checksum itself. Masking keeps the
		// running total below 511. For example, 0x10 + 0x20 = 0x30, then 0x30 + 0xF0 = 0x120, and
		// the result is 0x20.
		for (int i = 0; i < data.length - 1; i++) {
			total = (total & 255) + (data[i] & 255);
		}
		return (byte) (total & 255);
	}

	public static boolean isChecked(byte[] data) {
		byte lastCheck = getCheckSum(data);
		// Needs at least one byte; the length guard in progressCommands covers this.
		return lastCheck == data[(data.length - 1)];
	}

	public static short getAbnormalColumnPos(SArrhymiaResult alResult) {
		short abnormalPos = -1;
		short value = alResult.geteArrhymiaCode();
		// Codes below 14, negatives included, are returned unchanged; anything else gives -1.
		if (value < 14) {
			abnormalPos = value;
		}
		return abnormalPos;
	}
}
