package com.valberia.jar.cms50k;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parser of what the wrist oximeter sends. A frame starts with a head byte (bit 7 set, the command
 * opcode plus 0x30); all other bytes are 7-bit. arrangeMessage returns a code for the frame:
 * <pre>
 * F3 set time, 3 B: [1] 0 ok                          16 ok, 17 fail
 * F4 set step time, 3 B: [1] 0 ok                     32 ok, 33 fail
 * D0 fragment header, 14 B: [1] 0 pulse, 1 SpO2,      -80/-79 pulse, -78/-77 SpO2, -76/-75 movement
 *    2 movement; [2..7] yy mm dd hh mi ss;            (data / none)
 *    [10..12] sample count, 7-bit groups, low first
 * D2 pulse, D3 SpO2, D4 movement frame, 20 B: 27      -126/-125 pulse, -110/-109 SpO2, -74 movement
 *    samples (see unNewPack, unContinuousData)        (more / last frame)
 * D1 delete reply, 4 B: [1] fragment, [2] 0 ok        -64 pulse, -63 SpO2, -62 movement, -61 RR
 * CF verify code, 9 B: [1..8]                         -49
 * E0 record count, 4 B: [1] 0 SpO2 readings, 1 day   64/65, 80/81, 96/97, 112/113, -128/-127
 *    steps, 2 five-minute steps, 3 ECG, 4 pulse;      (data / none)
 *    [2..3] count
 * E1 SpO2 reading 12 B, E2 day steps 10 B, E4 five-minute steps 16 B, E6 ECG samples 16 B:
 *    [1] sequence 0..9 in the group, 0x40 on the last frame; then the data in groups (unGroup).
 *    E1: 66 group done, 67 last, 68 out of order; E2: 82, 83, 85; E4: 98, 99 block done, 101
 *    all blocks done; E6: 114, 115 recording done, 116 all recordings done
 * E3 five-minute block header, 8 B: [1..2] entry count; yy mm dd hh                 100
 * E5 ECG recording header, 19 B: [1..3] sample count; Point_data (13 B)           117
 * </pre>
 */
public class DevicePackManager {

	/**
	 * Matches the sequence numbers 0..9. After the tenth frame the host asks for the next group.
	 */
	private static final int GROUP = 10;// frames the device sends per request

	public DeviceDataSPO2H mSpo2h = new DeviceDataSPO2H();
	public DeviceDataECG mEcg;// the recording being received, then the last one
	public List<DeviceDataECG> mEcgs;
	public PedometerJar mPedometerJar;
	public List<MinData> minDatas;

	private byte[] curPack;
	private int packOffset;
	private int mSegmentKind;
	private int mPackCount;
	private int mSequence;
	private int mEcgCount;
	private int mEcgOffset;
	private int mMinCount;
	private int mMinLen;
	private MinData mMinData;
	private int mGroupMark;// stored size when the current group began

	/**
	 * Feeds received bytes; a frame may span calls. Returns the code of the last frame completed
	 * in this call, 0 when none.
	 */
	public byte arrangeMessage(byte[] bytes, int cnt) {
		byte returnValue = 0;
		for (int i = 0; i < cnt; i++) {
			byte value = bytes[i];
			// a head byte starts a new frame; an unfinished one before it is dropped
			if (value < 0) {
				int len = PackLen(value);
				// An unknown head gives no buffer, so its bytes are skipped until the next known
				// head.
				curPack = len > 0 ? new byte[len] : null;
				packOffset = 0;
			}
			// Bytes outside a known frame, including any before the first head, are ignored.
			if (curPack == null) {
				continue;
			}
			curPack[packOffset++] = value;
			if (packOffset == curPack.length) {
				returnValue = processData(curPack);
				// Cleared so bytes after a complete frame are not written past its end.
				curPack = null;
			}
		}
		return returnValue;
	}

	private static int PackLen(byte head) {
		switch (head & 0xff) {
		case 0xF3:
		case 0xF4:
			return 3;
		case 0xD1:
		case 0xE0:
			return 4;
		case 0xE3:
			return 8;
		case 0xCF:
			return 9;
		case 0xE2:
			return 10;
		case 0xE1:
			return 12;
		case 0xD0:
			return 14;
		case 0xE4:
		case 0xE6:
			return 16;
		case 0xE5:
			return 19;
		case 0xD2:
		case 0xD3:
		case 0xD4:
			return 20;
		default:
			return 0;
		}
	}

	private byte processData(byte[] p) {
		switch (p[0] & 0xff) {
		case 0xF3:
			return (byte) (p[1] == 0 ? 16 : 17);
		case 0xF4:
			return (byte) (p[1] == 0 ? 32 : 33);
		case 0xD0: {
			// The kind decides which frames are accepted next. A frame of another kind is dropped.
			mSegmentKind = p[1] & 0x07;
			// For example, [10..12] = 0x10, 0x0E, 0x00 gives 16 + 14 × 128 = 1808 samples. Zero
			// leaves the fragment null.
			int len = count(p, 10, 3);
			byte[] segment = len > 0 ? new byte[len] : null;
			// Frames of the new fragment fill it from the start.
			mPackCount = 0;
			switch (mSegmentKind) {
			case 0:
				mSpo2h.PulseSegment = segment;
				return (byte) (segment != null ? -80 : -79);
			case 1:
				mSpo2h.Spo2Segment = segment;
				// Only the SpO2 header's start time is kept.
				System.arraycopy(p, 2, mSpo2h.Spo2Time, 0, 6);
				return (byte) (segment != null ? -78 : -77);
			case 2:
				mSpo2h.MovementPoint = segment;
				return (byte) (segment != null ? -76 : -75);
			default:
				return 0;
			}
		}
		case 0xD2:
			return unFragment(p, mSpo2h.PulseSegment, 0, -126, -125);
		case 0xD3:
			return unFragment(p, mSpo2h.Spo2Segment, 1, -110, -109);
		case 0xD4:
			return unFragment(p, mSpo2h.MovementPoint, 2, 0, -74);
		case 0xD1:
			// Fragments 0..3 map to -64..-61. A non-zero status or an unknown fragment returns 0.
			if (p[2] != 0 || p[1] > 3) {
				return 0;
			}
			return (byte) (-64 + p[1]);
		case 0xCF:
			mSpo2h.mCodedata = Arrays.copyOfRange(p, 1, 9);
			return -49;
		case 0xE0: {
			int n = count(p, 2, 2);
			// The first group frame after a count must carry sequence 0.
			mSequence = 0;
			switch (p[1]) {
			case 0:
				if (n == 0)
					return 65;
				mSpo2h.Spo2Point = new ArrayList<byte[]>();
				return 64;
			case 1:
				if (n == 0)
					return 81;
				mPedometerJar = new PedometerJar();
				return 80;
			case 2:
				if (n == 0)
					return 97;
				minDatas = new ArrayList<MinData>();
				mMinCount = n;
				return 96;
			case 3:
				if (n == 0)
					return 113;
				mEcgs = new ArrayList<DeviceDataECG>();
				mEcgCount = n;
				return 112;
			case 4:
				// Pulse records get a code but no storage.
				return (byte) (n == 0 ? -127 : -128);
			default:
				return 0;
			}
		}
		case 0xE1: {
			// Reading frames before a non-zero count are ignored.
			if (mSpo2h.Spo2Point == null)
				return 0;
			int state = sequence(p[1]);
			if (state < 0)
				return 68;
			// The 8 data bytes take two groups: flags [2] with [3..9], then flags [10] with [11].
			mSpo2h.Spo2Point.add(unGroup(p, 2, 8));
			return (byte) (state == 2 ? 67 : state == 1 ? 66 : 0);
		}
		case 0xE2: {
			if (mPedometerJar == null)
				return 0;
			// The size is taken at the start of the group, so an out-of-order frame drops only the
			// partial group.
			if (mSequence == 0)
				mGroupMark = mPedometerJar.getmPedometerDataDayList().size();
			int state = sequence(p[1]);
			if (state < 0) {
				truncate(mPedometerJar.getmPedometerDataDayList(), mGroupMark);
				return 85;
			}
			mPedometerJar.getmPedometerDataDayList().add(unGroup(p, 2, 7));
			return (byte) (state == 2 ? 83 : state == 1 ? 82 : 0);
		}
		case 0xE3:
			if (minDatas == null)
				return 0;
			mMinData = new MinData();
			// Flags are at [3] and the date bytes at [4..7]. [1..2] hold the entry count.
			mMinData.mStartDate = unGroup(p, 3, 4);
			mMinData.mMinDataList = new ArrayList<byte[]>();
			mMinLen = count(p, 1, 2);
			mSequence = 0;
			return 100;
		case 0xE4: {
			if (mMinData == null)
				return 0;
			if (mSequence == 0)
				mGroupMark = mMinData.mMinDataList.size();
			int state = sequence(p[1]);
			if (state < 0) {
				truncate(mMinData.mMinDataList, mGroupMark);
				return 0;
			}
			byte[] entries = unGroup(p, 2, 12);
			// There are three 4-byte entries per frame. Entries past the header's count are not
			// stored.
			for (int i = 0; i < 12 && mMinData.mMinDataList.size() < mMinLen; i += 4) {
				mMinData.mMinDataList.add(Arrays.copyOfRange(entries, i, i + 4));
			}
			if (state == 2) {
				minDatas.add(mMinData);
				mMinData = null;
				// 101 once as many blocks as the record count have been received.
				return (byte) (minDatas.size() >= mMinCount ? 101 : 99);
			}
			return (byte) (state == 1 ? 98 : 0);
		}
		case 0xE5:
			if (mEcgs == null)
				return 0;
			mEcg = new DeviceDataECG();
			mEcg.ECG_Data = new byte[count(p, 1, 3) * 2];
			// The 13 bytes take two groups: flags [4] with [5..11], then flags [12] with [13..18].
			mEcg.Point_data = unGroup(p, 4, 13);
			mEcgOffset = 0;
			mSequence = 0;
			return 117;
		case 0xE6: {
			// A recording already added to mEcgs takes no more frames.
			if (mEcg == null || mEcgs == null || mEcgs.contains(mEcg))
				return 0;
			if (mSequence == 0)
				mGroupMark = mEcgOffset;
			int state = sequence(p[1]);
			if (state < 0) {
				// Rewind to the start of the group so the group sent again overwrites it.
				mEcgOffset = mGroupMark;
				return 0;
			}
			byte[] samples = unGroup(p, 2, 12);
			// Six samples per frame. Clamped so the last frame cannot write past the end.
			int n = Math.min(12, mEcg.ECG_Data.length - mEcgOffset);
			System.arraycopy(samples, 0, mEcg.ECG_Data, mEcgOffset, n);
			mEcgOffset += n;
			if (state == 2) {
				mEcgs.add(mEcg);
				return (byte) (mEcgs.size() >= mEcgCount ? 116 : 115);
			}
			return (byte) (state == 1 ? 114 : 0);
		}
		default:
			return 0;
		}
	}

	/**
	 * Checks the sequence byte of a group frame: -1 out of order (the group starts again), 0 more
	 * frames follow, 1 the group is complete, 2 the last frame.
	 */
	private int sequence(byte flags) {
		if ((flags & 0x0f) != mSequence) {
			mSequence = 0;
			return -1;
		}
		// For example, with frames 0..9 in order, the tenth wraps mSequence to 0 and returns 1.
		mSequence = (mSequence + 1) % GROUP;
		// The last-frame flag ends the transfer even mid-group.
		if ((flags & 0x40) != 0) {
			mSequence = 0;
			return 2;
		}
		return mSequence == 0 ? 1 : 0;
	}

	/** Drops the entries past the given size. */
	private static void truncate(List<?> list, int size) {
		if (list.size() > size)
			list.subList(size, list.size()).clear();
	}

	/** A number sent as n 7-bit groups from p[off], low first. */
	private static int count(byte[] p, int off, int n) {
		int value = 0;
		for (int i = n - 1; i >= 0; i--) {
			// For example, {0x10, 0x0E} gives 0x0E × 128 + 0x10 = 1808.
			value = (value << 7) | (p[off + i] & 0x7f);
		}
		return value;
	}

	/**
	 * n data bytes sent from p[off] in groups of up to seven, each group after a byte that holds
	 * their top bits (bit i for the i-th byte of the group).
	 */
	private static byte[] unGroup(byte[] p, int off, int n) {
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++) {
			// Each group is 8 bytes: a flag byte, then seven data bytes. For example, the 8th
			// value's flags are at off + 8.
			int side = off + (i / 7) * 8;
			out[i] = (byte) ((p[side + 1 + i % 7] & 0x7f) | (((p[side] >> (i % 7)) & 1) << 7));
		}
		return out;
	}

	/**
	 * One 27-sample frame of the fragment of the given kind. SpO2 marks an invalid sample 0x7f,
	 * pulse and movement 0xff. A frame without its header or past the fragment's end is dropped.
	 */
	private byte unFragment(byte[] p, byte[] segment, int kind, int more, int last) {
		if (segment == null || kind != mSegmentKind || mPackCount * 27 >= segment.length)
			return 0;
		// Restores the top bits in p itself, before any sample is read.
		unNewPack(p);
		int at = mPackCount * 27;
		byte value = invalid(p[5], kind);
		segment[at] = value;
		// A last frame may hold fewer than 27 samples. Indexes past the end are skipped.
		for (int i = 1; i < 14 && at + i * 2 - 1 < segment.length; i++) {
			byte[] two = unContinuousData(value, p[5 + i]);
			segment[at + i * 2 - 1] = invalid(two[0], kind);
			value = invalid(two[1], kind);
			if (at + i * 2 < segment.length)
				segment[at + i * 2] = value;
		}
		mPackCount++;
		// Returns last once 27 × frames reaches the fragment length.
		return (byte) (mPackCount * 27 >= segment.length ? last : more);
	}

	private static byte invalid(byte value, int kind) {
		// Only SpO2 remaps. Pulse and movement keep 0xff.
		return kind == 1 && (value & 0xff) == 0xff ? 0x7f : value;
	}

	/**
	 * The top bits of p[5..11] come in bits 0..6 of p[3], those of p[12..18] in p[4].
	 */
	private static void unNewPack(byte[] p) {
		for (int i = 0; i < 7; i++) {
			// Shifting left by 7 - i moves bit i of the flag byte to bit 7.
			p[5 + i] = (byte) (p[5 + i] | ((p[3] << (7 - i)) & 0x80));
			p[12 + i] = (byte) (p[12 + i] | ((p[4] << (7 - i)) & 0x80));
		}
	}

	/**
	 * Two samples from the previous one and a byte of two 4-bit steps (bit 3 of a step: down;
	 * bits 0..2: size). A step of 0xf marks an invalid sample, 0xff; an invalid first sample makes
	 * the second invalid too.
	 */
	private static byte[] unContinuousData(byte previous, byte b) {
		int high = (b >> 4) & 0x0f;
		int low = b & 0x0f;
		if (high == 0x0f)
			return new byte[] { (byte) 0xff, (byte) 0xff };
		// Byte arithmetic wraps modulo 256.
		byte a = (byte) ((high & 0x08) == 0 ? previous + (high & 0x07) : previous - (high & 0x07));
		byte e = low == 0x0f ? (byte) 0xff : (byte) ((low & 0x08) == 0 ? a + (low & 0x07) : a - (low & 0x07));
		return new byte[] { a, e };
	}
}
