package com.valberia.jar.cms50ew;

import java.util.Calendar;

/**
 * Commands to the oximeter.
 * <p>
 * Legacy devices take 9-byte command packets: [0] = 0x7D, [1] = the top bits of [2..8], [2] = the
 * command code, [3..8] = its arguments, packed by DevicePackManager.doPack. A device answers the
 * date, time and delete commands with a 0x0B feedback packet that names the same code.
 * <p>
 * New-generation devices take an opcode (0x80 and up) followed by 7-bit arguments; the opcode is
 * the one of the answer the command asks for (0xF3 set time, 0xD0 segment header, 0xD1 delete,
 * 0xD2 pulse frames, 0xD3 SpO2 frames, 0xCF check code).
 */
public class DeviceCommand {

	private static final byte PACK_COMMAND = 0x7D;
	private static final byte CMD_SET_TIME = (byte) 0xB1;
	private static final byte CMD_SET_DATE = (byte) 0xB2;
	private static final byte CMD_DELETE_DATA = (byte) 0xAE;
	private static final byte CMD_REQUEST_DATA = (byte) 0xA6;
	private static final byte CMD_REQUEST_VERSION = (byte) 0xA8;
	private static final byte CMD_HANDSHAKE = (byte) 0xA9;

	private static byte[] command(byte code, int... args) {
		// The length comes from DevicePackManager's table for head 0x7D. Byte [1] is left 0 for
		// doPack to fill with the top bits.
		byte[] bytes = new byte[DevicePackManager.PackLength[PACK_COMMAND]];
		bytes[0] = PACK_COMMAND;
		bytes[2] = code;
		for (int i = 0; i < args.length; i++) {
			// Arguments go to [3..8], so there can be at most six. Their top bits are left to
			// doPack.
			bytes[3 + i] = (byte) args[i];
		}
		return DevicePackManager.doPack(bytes);
	}

	private static byte[] newCommand(int opcode, int... args) {
		byte[] bytes = new byte[1 + args.length];
		bytes[0] = (byte) opcode;
		for (int i = 0; i < args.length; i++) {
			// Arguments are masked to 7 bits, so only the opcode has bit 7 set.
			bytes[1 + i] = (byte) (args[i] & 0x7f);
		}
		return bytes;
	}

	/** Sum of the unsigned values, which the handshakes carry in two 7-bit groups, low first. */
	private static int sum(byte[] values) {
		int sum = 0;
		if (values != null) {
			for (byte b : values) {
				sum += b & 0xff;
			}
		}
		// Kept to 14 bits, the two 7-bit groups the handshakes carry. For example, {97, 96} sums
		// to 193, sent as 0x41, 0x01. Null gives 0.
		return sum & 0x3fff;
	}

	public static byte[] SET_DATE() {
		Calendar now = Calendar.getInstance();
		// Calendar months start at 0, hence the + 1.
		return command(CMD_SET_DATE, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH));
	}

	public static byte[] SET_TIME() {
		Calendar now = Calendar.getInstance();
		return command(CMD_SET_TIME, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND));
	}

	/** Asks for the stored record of user {@code user}, or of every user when {@code all}. */
	public static byte[] REQUEST_DATA(int user, boolean all) {
		return command(CMD_REQUEST_DATA, user, all ? 1 : 0);
	}

	/** Deletes the stored record of user {@code user}, or of every user when {@code all}. */
	public static byte[] DELETE_DATA(int user, boolean all) {
		return command(CMD_DELETE_DATA, user, all ? 1 : 0);
	}

	public static byte[] REQUEST_VERSION_INFO() {
		return command(CMD_REQUEST_VERSION);
	}

	/** Proves to a device of version above 70 that its record was read: the sum of its SpO2 values. */
	public static byte[] device_Handshake_old(byte[] spo2) {
		int sum = sum(spo2);
		// sum >> 7 is at most 127 after the 14-bit mask.
		return command(CMD_HANDSHAKE, sum & 0x7f, sum >> 7);
	}

	/** The same proof for a new-generation device, over the SpO2 segment it sent. */
	public static byte[] device_Handshake_new(byte[] spo2Segment) {
		int sum = sum(spo2Segment);
		return newCommand(0xCF, sum & 0x7f, sum >> 7);
	}

	public static byte[] set_time_new() {
		Calendar now = Calendar.getInstance();
		// The year is sent as its offset from 2000, which fits in 7 bits through 2127.
		return newCommand(0xF3, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND));
	}

	/** Asks for the header of a segment: 0 pulse, 1 SpO2, 2 movement. */
	public static byte[] query_Continuous_Data(int type) {
		return newCommand(0xD0, type);
	}

	/** Step 0 starts the pulse frames, 1 asks for the next, 2 repeats the last, 127 ends. */
	public static byte[] get_Pulse_Rate(int step) {
		return newCommand(0xD2, step);
	}

	/** As get_Pulse_Rate, for the SpO2 frames. */
	public static byte[] get_Pulse_Oxygen(int step) {
		return newCommand(0xD3, step);
	}

	public static byte[] delete_Continuous_Data(int type) {
		return newCommand(0xD1, type);
	}
}
