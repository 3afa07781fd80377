package com.valberia.jar.cms50k;

import java.util.Calendar;

/**
 * Commands to the wrist oximeter. A command is an opcode byte (bit 7 set) followed by 7-bit data
 * bytes; the device answers with the opcode plus 0x30 (see DevicePackManager). The operation
 * argument of the transfer commands is 0 start, 1 next group, 2 resend the group, 127 end.
 */
public class DeviceCommand {

	private static final byte CMD_GET_CODE = (byte) 0x9F;
	private static final byte CMD_GET_FRAGMENT_SIZE = (byte) 0xA0;
	private static final byte CMD_DEL_CONTINUOUS_DATA = (byte) 0xA1;
	private static final byte CMD_GET_PULSE_FRAGMENT = (byte) 0xA2;
	private static final byte CMD_GET_SPO2_FRAGMENT = (byte) 0xA3;
	private static final byte CMD_GET_MOVE_FRAGMENT = (byte) 0xA4;
	private static final byte CMD_GET_DATA_SIZE = (byte) 0xB0;
	private static final byte CMD_GET_SPO2_POINT = (byte) 0xB1;
	private static final byte CMD_GET_STEP_DAY = (byte) 0xB2;
	private static final byte CMD_GET_STEP_MIN = (byte) 0xB3;
	private static final byte CMD_GET_STEP_MIN_DATA = (byte) 0xB4;
	private static final byte CMD_GET_ECG_INFO = (byte) 0xB5;
	private static final byte CMD_GET_ECG_DATA = (byte) 0xB6;
	private static final byte CMD_SET_TIME = (byte) 0xC3;
	private static final byte CMD_SET_STEP_TIME = (byte) 0xC4;

	/** Sets the device clock to now: yy-2000, mm, dd, hh, mi, ss. */
	public static byte[] SET_TIME() {
		Calendar c = Calendar.getInstance();
		// Fields are not masked. Each stays below 128 while the year is before 2128.
		return new byte[] { CMD_SET_TIME, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND) };
	}

	/** The hours of the day between which the device counts steps. */
	public static byte[] SET_STEP_TIME(int startHour, int endHour) {
		// Masked so neither hour can set bit 7, which marks an opcode.
		return new byte[] { CMD_SET_STEP_TIME, (byte) (startHour & 0x7f), (byte) (endHour & 0x7f) };
	}

	/** Number of stored records: 0 SpO2 readings, 1 day steps, 2 five-minute steps, 3 ECG, 4 pulse. */
	public static byte[] GET_DATA_SIZE(int segment) {
		// Segment 4 (pulse) gets a count reply but no storage in DevicePackManager.
		return command(CMD_GET_DATA_SIZE, segment);
	}

	public static byte[] GET_SPO2_POINT(int operate) {
		return command(CMD_GET_SPO2_POINT, operate);
	}

	public static byte[] GET_STEP_DAY(int operate) {
		return command(CMD_GET_STEP_DAY, operate);
	}

	public static byte[] GET_STEP_MIN(int operate) {
		return command(CMD_GET_STEP_MIN, operate);
	}

	public static byte[] GET_STEP_MIN_DATA(int operate) {
		return command(CMD_GET_STEP_MIN_DATA, operate);
	}

	public static byte[] GET_ECG_INFO(int operate) {
		return command(CMD_GET_ECG_INFO, operate);
	}

	public static byte[] GET_ECG_DATA(int operate) {
		return command(CMD_GET_ECG_DATA, operate);
	}

	/** Header of a continuous fragment: 0 pulse, 1 SpO2, 2 movement. */
	public static byte[] GET_FRAGMENT_SIZE(int fragment) {
		return command(CMD_GET_FRAGMENT_SIZE, fragment);
	}

	public static byte[] GET_PULSE_FRAGMENT(int operate) {
		return command(CMD_GET_PULSE_FRAGMENT, operate);
	}

	public static byte[] GET_SPO2_FRAGMENT(int operate) {
		return command(CMD_GET_SPO2_FRAGMENT, operate);
	}

	public static byte[] GET_MOVE_FRAGMENT(int operate) {
		return command(CMD_GET_MOVE_FRAGMENT, operate);
	}

	public static byte[] DEL_CONTINUOUS_DATA(int fragment) {
		return command(CMD_DEL_CONTINUOUS_DATA, fragment);
	}

	/**
	 * Asks for the verify code of the SpO2 fragment. It tells the device how many samples were
	 * received (three 7-bit groups, low first) and their sum (two 7-bit groups), so the device can
	 * confirm that the host holds the fragment it stored.
	 */
	public static byte[] GetCode(byte[] spo2Segment) {
		int sum = 0;
		for (byte b : spo2Segment) {
			// Values are summed unsigned, so 0xFF adds 255.
			sum += b & 0xff;
		}
		int len = spo2Segment.length;
		// The length is sent in three 7-bit groups, up to 2097151. The sum is sent in two, so only
		// its low 14 bits go out. For example, {97, 96} gives 02 00 00 41 01.
		return new byte[] { CMD_GET_CODE, (byte) (len & 0x7f), (byte) ((len >> 7) & 0x7f), (byte) ((len >> 14) & 0x7f),
				(byte) (sum & 0x7f), (byte) ((sum >> 7) & 0x7f) };
	}

	private static byte[] command(byte opcode, int value) {
		// Masked to 7 bits. Operate 127, which ends a transfer, passes unchanged.
		return new byte[] { opcode, (byte) (value & 0x7f) };
	}
}
