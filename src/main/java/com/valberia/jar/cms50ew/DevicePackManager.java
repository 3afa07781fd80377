/*
 * Turns a raw byte stream into packets and decodes them into readings. arrangeMessage keeps
 * partial-packet state across calls, uses PackLen to size each packet from its first byte, then
 * hands the complete packet to processData. processData restores the high bits of most packets,
 * updates the current DeviceDataIW record, the running checksum and the continuous SpO2 and pulse
 * segments in mSpo2h, and returns a status code. Checksum, date, length and segment packets must
 * arrive in device order, because later packets read state that earlier ones set.
 */
package com.valberia.jar.cms50ew;

import android.util.Log;

import java.util.ArrayList;

public class DevicePackManager {

	/* 包类型 */
	public static final int e_pack_realTimeData = 0x01;// 实时数据
	public static final int e_pack_username = 0x05;// 用户名
	public static final int e_pack_savedate = 0x07;// 保存日期
	public static final int e_pack_savedatapi = 0x09;// 保存的pi数据块
	public static final int e_pack_datacount = 0x0A;// 总数据段个数
	public static final int e_pack_feedback = 0x0B;// 设置反馈
	public static final int e_pack_pitype = 0x0e;// PI类型
	public static final int e_pack_savedata = 0x0f;// 保存的数据，spo2，pulse
	public static final int e_pack_usernum = 0x10;// 使用者编号
	public static final int e_pack_savetime = 0x12;// 保存时间
	public static final int e_pack_datalen = 0x08;// 当前长度包
	public static final int e_pack_device_date = 0x16;// 设备时间
	public static final int e_pack_check_sum = 0x18;// 校验和包

	/**
	 * Total packet length, header included, indexed by a non-negative header byte. An entry of 0
	 * marks an unknown header, which arrangeMessage discards.
	 */
	public static final int[] PackLength = new int[128];

	public static boolean IS_SET_DATE_SUCCESS = false;
	static {
		PackLength[e_pack_realTimeData] = 9;// 实时数据包
		PackLength[2] = 9;
		PackLength[3] = 9;
		PackLength[4] = 9;
		PackLength[e_pack_savedate] = 8;
		PackLength[e_pack_savedatapi] = 6;
		PackLength[e_pack_datacount] = 4;
		PackLength[e_pack_username] = 9;
		PackLength[6] = 4;
		PackLength[e_pack_feedback] = 4;
		PackLength[12] = 2;
		PackLength[13] = 3;
		PackLength[e_pack_usernum] = 3;
		PackLength[e_pack_pitype] = 3;
		PackLength[e_pack_savedata] = 8;
		PackLength[17] = 9;
		PackLength[e_pack_savetime] = 8;
		PackLength[19] = 9;
		PackLength[20] = 9;
		PackLength[21] = 9;
		PackLength[e_pack_device_date] = 5;
		PackLength[23] = 7;
		PackLength[e_pack_datalen] = 8;
		PackLength[e_pack_check_sum] = 4;
		PackLength[123] = 9;
		PackLength[124] = 9;
		PackLength[125] = 9;
		PackLength[0x1f] = 10;
	}

	/*
	 * 氧饱和度无效值-0x7f 脉率无效值-0xff PI无效值-0xffff
	 */
	public static final int e_spO2_exclude = 0x7f;
	public static final int e_pulse_exclude = 0xff;
	public static final int e_PI_exclude = 0xffff;

	/**
	 * Continuous packets keep the high bits of bytes 5..11 in byte 3 and those of bytes 12..18 in
	 * byte 4, where bit i belongs to byte 5+i or 12+i. The bits are only ORed in, and the buffer
	 * is changed in place.
	 */
	protected static byte[] unNewPack(byte[] buffer) {
		int i = 0;
		for (i = 0; i < 7; i++) {
			buffer[i + 5] = (byte) (buffer[5 + i] | (((buffer[3] << (7 - i)) & 0x80)));
		}
		for (i = 0; i < 7; i++) {
			buffer[12 + i] = (byte) (buffer[12 + i] | (((buffer[4] << (7 - i)) & 0x80)));
		}
		return buffer;
	}

	/**
	 * Parsing state lives in fields, so a packet split across two calls is finished on the next
	 * call. The result is only the status of the last packet completed in this chunk, or 0 if a
	 * later header byte was unknown.
	 */
	public byte arrangeMessage(byte[] bytes, int cnt) {
		byte returnValue = 0;
		// byteIndex is a field, but it indexes only this call's array, so it restarts at 0.
		byteIndex = 0;
		while (byteIndex < cnt) {
			value = bytes[byteIndex];

			if (bGetPackId) { // 收取包(数据)
				curPack[packOffset++] = value;
				if (packOffset >= len) {
					bGetPackId = false;
					// The packet is full, so the next byte is read as a new header.
					returnValue = processData(curPack);
					Log.e("pkt","arrangeMessage()--->"+returnValue);
				}
			} else { // 收取包头
				bGetPackId = true;
				packOffset = 0;
				len = PackLen(value);
				
				Log.e("当前len返回的数据","===="+len);

				// An unknown header byte is dropped alone, and the next byte is tried as a header
				// again.
				if (len == 0) {
					bGetPackId = false; // 无效数据
					returnValue = 0;
				} else {
					curPack = new byte[len];
					curPack[packOffset++] = value;

					if (len == 1) {
						returnValue = processData(curPack);
						Log.e("pkt","arrangeMessage()--->"+returnValue);
						bGetPackId = false;// 当len==1 时，不进入第一个if语句
					}
				}
			}
			byteIndex++;
		}
		return returnValue;
	}

	// 返回包头对应的包长度，未列出的包头按最近读入的字节查表
	public int PackLen(byte value) {
		// Also sets flag, which tells processData whether to skip unPack, so it must run at the
		// header of the same packet that processData later handles.
		int len;
		switch (value) {

		case -14:
			flag = true;
			len = 8;
			break;
			
		case -13:
			flag = true;
			len = 3;
			break;

		case 32:
			len = 10;
			break;
 
		case -48:// 连续数据报头

			flag = true;
			len = 14;
			break;
		case -49:
			flag = true;
			len = 10;
			break;

		case -47:
			flag = true;
			len = 4;
			break;

		case -46: // 脉率连续数据包
			len = 20;
			flag = true;
			break;
		case -45: // 血氧连续数据包
			len = 20;
			flag = true;
			break;
			
		default:
			// arrangeMessage sets this.value to the same byte before calling. Negative header
			// bytes not listed above map to length 0.
			len = (this.value >= 0 && this.value < PackLength.length) ? PackLength[this.value] : 0;
			flag = false;
			break;
		}
		return len;
	}

	public int mDataCount = 0;// 数据段总个数
	/**
	 * Running sum of unsigned bytes from date, time and saved-data packets since the last checksum
	 * packet.
	 */
	public int CHECK_SUM = 0;
	static int SPO2UpLimit = 100;// 氧饱和度上限
	static int SPO2LowLimit = 0;// 氧饱和度下限
	static int PULSEUpLimit = 254;// 脉率上限
	static int PULSELowLimit = 0;// 脉率下限
	static int PIUpLimit = 2200;// PI上限
	static int PILowLimit = 0;// PI下限
	/**
	 * Receive state: whether a packet is in progress, its buffer, how many bytes are filled, and
	 * its expected length.
	 */
	boolean bGetPackId = false;
	byte[] curPack = new byte[9];
	int packOffset = 0;
	int len = 0;
	byte value;
	boolean flag = false;
	private int mYear = 0;
	private byte mMonth = 0;
	private byte mDay = 0;
	private byte mHour = 0;
	private byte mMin = 0;
	private byte mSec = 0;
	/**
	 * Set by the PI-type packet. The data-length packet divides its raw count by 4 when this is 0,
	 * otherwise by 2.
	 */
	public int mPI = 1;
	private int mDataLen = 0;
	public int mDATALEN = 0;
	private int dataCount = 0;// 数据计数
	public DeviceData mDeviceData = new DeviceData();
	public DeviceDataIW mDeviceDataIW;// 当前处理的用户数据
	public DeviceDataIW mSaveDeviceDataIW;// 上一个处理完的用户数据
	/**
	 * Each checksum packet appends the current record here, whether or not the sums match.
	 */
	public ArrayList<DeviceDataIW> mDeviceDataIWs = new ArrayList<DeviceDataIW>();
	private int mpiDataindex = 0;

	public static byte[] unPack(byte[] bytes) {
		int i = 0;
		/* 还原各字节的最高位 */
		int xorMode = (bytes[0] >= 0 && bytes[0] < PackLength.length) ? PackLength[bytes[0]] : 0;
		// Keeps a table length longer than the actual packet from indexing past its end.
		xorMode = Math.min(xorMode, bytes.length);
		for (i = 2; i < xorMode; i++) {
			// Bit (i-2) of byte 1 becomes bit 7 of the mask. For example, byte 1 = 0x81 keeps the
			// high bit of byte 2 and clears it on byte 3.
			bytes[i] = (byte) (bytes[i] & (((bytes[1] << (9 - i)) | 0x7f)));
		}
		// Marks the flag byte as consumed, the same value doPack starts from.
		bytes[1] = (byte) 0x80;
		return bytes;
	}

	/**
	 * Inverse of unPack: each data byte's high bit moves into byte 1 at bit (i-2), and the byte
	 * itself is then forced to have its high bit set.
	 */
	public static byte[] doPack(byte[] bytes) {
		int i = 0;
		if (bytes == null) {
			return null;
		}
		int xorMode = (bytes.length > 0 && bytes[0] >= 0 && bytes[0] < PackLength.length) ? PackLength[bytes[0]] : 0;
		xorMode = Math.min(xorMode, bytes.length);
		if (xorMode > 0) {
			bytes[1] = (byte) 0x80;
			for (i = 2; i < xorMode; i++) {
				// For example, byte 2 = 0x85 sets bit 0, so byte 1 becomes 0x81.
				bytes[1] = (byte) (bytes[1] | ((bytes[i] & 0x80) >> (9 - i)));
				bytes[i] = (byte) (bytes[i] | 0x80);
			}
		}
		return bytes;
	}
	private String mUserName;
	public DeviceDataSPO2H mSpo2h = new DeviceDataSPO2H();
	/**
	 * Sample count of the segment being received. The continuous packets below read mPackCount,
	 * the number of 27-sample packets already stored.
	 */
	int mSegmentLen;
	byte spo2,pluse;

	int mPackCount;
	int byteIndex;

	public byte processData(byte[] bytes) {
		byte returnval = 0;
		PrintBytes.printData(bytes, bytes.length);
		// Listed high-bit headers and 0x20 carry their bytes as sent, so no high-bit restore is
		// done.
		if (!flag && bytes[0] != 0x20) {
			DevicePackManager.unPack(bytes);
		}
		PrintBytes.printData(bytes, bytes.length);
		switch (bytes[0]) {

		case -14:
			returnval = 69;
			break;

		case -13: {
			byte commandCod = bytes[1];
			if (commandCod == 0x00) {
				returnval = 0x63;
			} else {
				returnval = 0x64;
			}
			break;
		}

		case e_pack_realTimeData:// 实时数据 0x01
			returnval = e_pack_realTimeData;
			break;
		case e_pack_username: {// 下位机发送的用户名
			int[] bys = new int[6];
			for (int i = 0; i < 6; i++) {
				bys[i] = bytes[i + 2];
				mUserName = new String(bys, 0, 6).trim();
			}
			returnval = e_pack_username;
			break;
		}
		case e_pack_savedate: {// 存储的日期
			// Added after unPack, so the sum covers decoded bytes.
			sum_Check(bytes);
			// The device sends the year as an offset from 2000.
			mYear = 2000 + bytes[5];
			mMonth = bytes[6];
			mDay = bytes[7];
		 		
			if (mDeviceDataIW != null) {

				// The record in progress is kept in mSaveDeviceDataIW before a new record replaces
				// it.
				mSaveDeviceDataIW = mDeviceDataIW;
			}
			mDeviceDataIW = new DeviceDataIW();
			mDeviceDataIW._Year = mYear;
			mDeviceDataIW._Month = mMonth;
			mDeviceDataIW._Day = mDay;

			Log.e("日期", "----------->>: " + mYear + "-" + mMonth + "-" + mDay);
			returnval = e_pack_savedate;
			break;
		}

		case e_pack_datacount: {// 总数据段个数
			mDataCount=bytes[3];
			returnval = e_pack_datacount;
			break;
		}

		case e_pack_check_sum: {// 校验和
			// The local sum is compared and reset whatever the result, so the next block starts at
			// zero.
			mSaveDeviceDataIW = mDeviceDataIW;
			mDeviceDataIWs.add(mDeviceDataIW);
			int sum = CHECK_SUM;// 本地累加的校验和
			CHECK_SUM = 0;
			// The device sends the high byte in bytes[2] and the low byte in bytes[3]. A local sum
			// of 0x1234 matches only 0x12 and 0x34. A mismatch returns 35.
			int outEngine = bytes[3] & 0xFF;
			int highInEngine = bytes[2] & 0xFF;
			int lowInEngine = sum & 0xFF;
			int highOutEngine = (sum >> 8) & 0xFF;
			if (lowInEngine == outEngine && highInEngine == highOutEngine) {
				returnval = e_pack_check_sum;
			} else {// 校验和不一致
				returnval = 35;
			}
			break;
		}

		case e_pack_savedatapi: {
			returnval = e_pack_savedatapi;
			break;
		}

		case e_pack_savetime: {// 保存的时间
			sum_Check(bytes);
			// Needs a current record from an earlier date or length packet.
			mHour = bytes[4];
			mMin = bytes[5];
			mSec = bytes[6];
			mDeviceDataIW._Hour = mHour;
			mDeviceDataIW._Min = mMin;
			mDeviceDataIW._Sec = mSec;
			returnval = e_pack_savetime;
			break;
		}

		case e_pack_pitype: {// pi类型
			mPI = bytes[2];
			returnval = e_pack_pitype;
			break;
		}

		case e_pack_savedata: {// 保存的数据
			sum_Check(bytes);
			// Three two-byte values per packet. Each is stored in a 4-byte array whose last two
			// bytes stay zero.
			byte[] i_byte = new byte[4];
			i_byte[0] = bytes[2];
			i_byte[1] = bytes[3];
			mDeviceDataIW.valueList.add(i_byte);

			byte[] iByte2 = new byte[4];
			iByte2[0] = bytes[4];
			iByte2[1] = bytes[5];
			mDeviceDataIW.valueList.add(iByte2);

			byte[] i_byte3 = new byte[4];
			i_byte3[0] = bytes[6];
			i_byte3[1] = bytes[7];
			mDeviceDataIW.valueList.add(i_byte3);
			dataCount += 3;
			Log.e("dataCount", "****: " + dataCount);
			returnval = e_pack_savedata;
			break;
		}

		case e_pack_device_date: {
			returnval = e_pack_device_date;
			break;
		}

		case e_pack_feedback: {// 设置反馈
			byte resultCod = bytes[2];
			byte statCod = bytes[3];
			switch (resultCod) {
			case (byte) 0xae:
				if (statCod == 0x00) {
					returnval = (byte) 0xae;
				} else {
					returnval = (byte) 0xa2;
				}
				break;
			case (byte) 0xb7:
				returnval = (byte) 0xb7;
				break;
			case (byte) 0xb1:
				if (statCod == 0x00) {
					returnval = (byte) 0xb1;
				} else {
					returnval = 0x21;
				}
				break;
			case (byte) 0xb2:
				if (statCod == 0x00) {
					returnval = (byte) 0xb2;
				} else {
					returnval = 0x22;
				}
				break;
			case (byte) 0xb4:
				returnval = (byte) 0xb4;
				break;
			case (byte) 0xb5:
				returnval = (byte) 0xb5;
				break;

			default:
				returnval = 0;
				break;
			}
			break;
		}
		case 0x20: {// 校验码
			PrintBytes.printData(bytes);
			mDeviceDataIW.Code[0] = bytes[1];
			mDeviceDataIW.Code[1] = bytes[2];
			mDeviceDataIW.Code[2] = bytes[3];
			mDeviceDataIW.Code[3] = bytes[4];
			mDeviceDataIW.Code[4] = bytes[5];
			mDeviceDataIW.Code[5] = bytes[6];
			mDeviceDataIW.Code[6] = bytes[7];
			mDeviceDataIW.Code[7] = bytes[8];
			Log.e("=======校验码=====", "=======校验码=====");
			returnval = 0x20;
			break;
		}
		case e_pack_datalen: {//当前数据长度
			// Little-endian 32-bit count in bytes 4..7. With mPI 1, a raw value of 120 gives 60.
			mDataLen = (bytes[4] & 0xff)
					| ((bytes[5] & 0xff) << 8)
					| ((bytes[6] & 0xff) << 16)
					| ((bytes[7] & 0xff) << 24);
			if (mPI == 0) {
				mDataLen = mDataLen / 4;
			} else {
				mDataLen = mDataLen / 2;
			}
			mDATALEN = mDataLen;
			// Starts a fresh record. A following date packet moves it to mSaveDeviceDataIW.
			mDeviceDataIW = new DeviceDataIW();
			mDeviceDataIW._DataLen = mDataLen;
			returnval = DevicePackManager.e_pack_datalen;

		}
		break;

		case 6://版本号
		{
			// Unsigned digits with bytes[3] as tens, so 3 and 1 give 13.
			mDeviceDataIW.Version = (bytes[2] &0xff)+(bytes[3]&0xff)*10;
			returnval = -119;
		}
		break;
		case -49: {
			// This header sets flag, so these bytes are copied without high-bit restore.
			mSpo2h.mCodedata[0] = bytes[1];
			mSpo2h.mCodedata[1] = bytes[2];
			mSpo2h.mCodedata[2] = bytes[3];
			mSpo2h.mCodedata[3] = bytes[4];
			mSpo2h.mCodedata[4] = bytes[5];
			mSpo2h.mCodedata[5] = bytes[6];
			mSpo2h.mCodedata[6] = bytes[7];
			mSpo2h.mCodedata[7] = bytes[8];
			returnval = 53;
			break;
		}
		case -48: {
			Log.e("==========", "当前数据的A0数据");
			Log.e("==========", "A0打印完成");

			// 21-bit length built from three 7-bit groups, low group first. For example, 0x10,
			// 0x01, 0x00 gives 16 + 128 = 144.
			mSegmentLen = (bytes[10] & 0x7f) | ((bytes[11] & 0x7f) << 7)
					| ((bytes[12] & 0x7f) << 14);
			Log.i("seg","连续数据值---"+mSegmentLen);
			// An empty segment resets the packet counter but stores no timestamp and no array. A
			// later data packet then fails its guard.
			if (mSegmentLen == 0) {//连续数据长度为0
				mPackCount = 0;
				switch (bytes[1]) {
					case 0x00:
						returnval = 0x65;
						break;
					case 0x01:
						returnval = 0x66;
						break;
					default:
						break;
				}
			} else {
				mPackCount = 0;
				switch (bytes[1]) {
					case 0x00:
						// Type 0 is pulse, as noted for the -47 packet. The six timestamp bytes
						// are copied as received.
						mSpo2h.PulseTime[0] = bytes[2];
						mSpo2h.PulseTime[1] = bytes[3];
						mSpo2h.PulseTime[2] = bytes[4];
						mSpo2h.PulseTime[3] = bytes[5];
						mSpo2h.PulseTime[4] = bytes[6];
						mSpo2h.PulseTime[5] = bytes[7];
						mSpo2h.PulseSegment = new byte[mSegmentLen];
						returnval = 0x75;
						break;
					case 0x01:
						mSpo2h.Spo2Time[0] = bytes[2];
						mSpo2h.Spo2Time[1] = bytes[3];
						mSpo2h.Spo2Time[2] = bytes[4];
						mSpo2h.Spo2Time[3] = bytes[5];
						mSpo2h.Spo2Time[4] = bytes[6];
						mSpo2h.Spo2Time[5] = bytes[7];
						mSpo2h.Spo2Segment = new byte[mSegmentLen];
						returnval = 0x76;
						break;
					default:
						break;
				}
			}
			break;

		}

		case -47: {
			// bytes[1]: 0 脉率, 1 血氧
			byte dataType = bytes[1];
			// bytes[2] zero versus non-zero selects one of two codes per type. An unknown type
			// leaves 0.
			if (bytes[2] == 0x00) {
				if (dataType == 0x00) {
					returnval = -64;
				} else if (dataType == 0x01) {
					returnval = -63;
				}
			} else {
				if (dataType == 0x00) {
					returnval = -62;
				} else if (dataType == 0x01) {
					returnval = -61;
				}
			}
			break;
		}

		case -45: {//血氧连续数据包
			// Rejects data when no matching segment was announced, or when the segment is already
			// full.
			if (mSpo2h.Spo2Segment == null || mSpo2h.Spo2Segment.length != mSegmentLen
					|| mPackCount * 27 >= mSegmentLen) {
				returnval = 0;
				break;
			}
			byte[] DateByte = unNewPack(bytes);
			// Final partial packet. It holds mSegmentLen % 27 samples: one absolute sample plus
			// pairs of deltas.
			if (mPackCount == mSegmentLen / 27) {
				int length = mSegmentLen % 27;
				spo2 = DateByte[5];
				// A raw 0xff sample is stored as 0x7f, the e_spO2_exclude value.
				if ((spo2 & 0xff) == 0xff) {
					spo2 = 0x7f;
				}
				mSpo2h.Spo2Segment[mPackCount * 27] = spo2;
				for (int i = 1; i <= length / 2; i++) {
					byte[] sp = unContinuousData(spo2, DateByte[5 + i]);
					if ((sp[0] & 0xff) == 0xff) {
						sp[0] = 0x7f;
					}
					if ((sp[1] & 0xff) == 0xff) {
						sp[1] = 0x7f;
					}
					mSpo2h.Spo2Segment[mPackCount * 27 + (i * 2) - 1] = sp[0];

					// With an even remainder the last pair overshoots by one. For length 58: 54 is
					// absolute, 55..57 come from pairs, and index 58 is skipped.
					if (mPackCount * 27 + (i * 2) < mSegmentLen) {
						mSpo2h.Spo2Segment[mPackCount * 27 + (i * 2)] = sp[1];
					}
					spo2 = sp[1];
				}
				returnval = -0x6d;
			} else {
				spo2 = DateByte[5];
				if ((spo2 & 0xff) == 0xff) {
					spo2 = 0x7f;
				}
				mSpo2h.Spo2Segment[mPackCount * 27] = spo2;
				// Bytes 6..18 each hold two deltas, giving 1 + 26 = 27 samples per packet. Each
				// delta builds on the previous sample.
				for (int i = 1; i < 14; i++) {
					byte[] sp = unContinuousData(spo2, DateByte[5 + i]);
					if ((sp[0] & 0xff) == 0xff) {
						sp[0] = 0x7f;
					}
					if ((sp[1] & 0xff) == 0xff) {
						sp[1] = 0x7f;
					}
					mSpo2h.Spo2Segment[mPackCount * 27 + (i * 2) - 1] = sp[0];
					mSpo2h.Spo2Segment[mPackCount * 27 + (i * 2)] = sp[1];
					spo2 = sp[1];

				}
				returnval = -0x6e;
				mPackCount++;
			}
			// When the length is an exact multiple of 27, the last full packet reports completion,
			// so no partial packet follows.
			if (mPackCount == mSegmentLen / 27 && (mSegmentLen %27) == 0) {
				returnval = -0x6d;
			}


			break;
		}

		case -46: {//脉率连续数据包
			if (mSpo2h.PulseSegment == null || mSpo2h.PulseSegment.length != mSegmentLen
					|| mPackCount * 27 >= mSegmentLen) {
				returnval = 0;
				break;
			}
			byte[] DateByte = unNewPack(bytes);

			if (mPackCount == mSegmentLen / 27) {
				int length = mSegmentLen % 27;
				// Unlike SpO2, pulse samples of 0xff are stored unchanged.
				pluse = DateByte[5];
				mSpo2h.PulseSegment[mPackCount * 27] = pluse;
				for (int i = 1; i <= length / 2; i++) {
					byte[] pl = unContinuousData(pluse, DateByte[5 + i]);
					mSpo2h.PulseSegment[mPackCount * 27 + (i * 2) -1] = pl[0];

					if (mPackCount * 27 + (i * 2) < mSegmentLen) {
						mSpo2h.PulseSegment[mPackCount * 27 + (i * 2)] = pl[1];
					}
					pluse = pl[1];
				}

				returnval = -0x7d;
			} else {
				pluse = DateByte[5];
				mSpo2h.PulseSegment[mPackCount * 27] = pluse;
				for (int i = 1; i < 14; i++) {
					byte[] pl = unContinuousData(pluse, DateByte[5 + i]);

					mSpo2h.PulseSegment[mPackCount * 27 + (i * 2) - 1] = pl[0];
					mSpo2h.PulseSegment[mPackCount * 27 + (i * 2)] = pl[1];
					pluse = pl[1];

				}
				returnval = -0x7e;
				mPackCount++;
			}

			if (mPackCount == mSegmentLen / 27 && (mSegmentLen % 27) == 0) {
				returnval = -0x7d;
			}

			break;

		}
		
		default:
			returnval = 0;
			break;
		}

		return returnval;

	}

	/**
	 * Adds every byte as unsigned 0..255 to CHECK_SUM, which processData compares and resets on
	 * the checksum packet.
	 */
	public void sum_Check(byte[] bytes) {
		int packLen = bytes.length;
		Log.e("AAAAAAAAAAAAAAAAAA", "");
		Log.e("AAAAAAAAAAAAAAAAAA", "" + packLen);
		Log.e("AAAAAAAAAAAAAAAAAA", "");
		for (int i = 0; i < packLen; i++) {
			CHECK_SUM += (bytes[i] & 0xff);
		}
	}

	/**
	 * Decodes two samples from one byte. Each nibble holds a sign in bit 3 and a size of 0..7 in
	 * bits 0..2. The first sample is relative to spo2 and the second to the first.
	 */
	protected static byte[] unContinuousData(byte spo2, byte b) {
		byte chSpo2Diff1, chSpo2Diff2;
		byte chSpo2DiffS1, chSpo2DiffS2;
		chSpo2Diff1 = (byte) ((b & 0xf0) >> 4);
		chSpo2Diff2 = (byte) (b & 0x0f);
		chSpo2DiffS1 = (byte) (chSpo2Diff1 & 0x07);
		chSpo2DiffS2 = (byte) (chSpo2Diff2 & 0x07);
		byte ch = (byte) ((b & 0x80) >> 7);
		byte cl = (byte) ((b & 0x08) >> 3);

		byte a, e = (byte) 0xff;
		// A nibble of 0x0f marks an invalid sample as 0xff. If the first nibble is invalid, the
		// second stays 0xff as well.
		if (chSpo2Diff1 == 0x0f) {
			a = (byte) 0xff;
		} else {
			if (ch == 0x00) {
				a = (byte) (spo2 + chSpo2DiffS1);
			} else {
				a = (byte) (spo2 - chSpo2DiffS1);
			}
			if (chSpo2Diff2 == 0x0f) {
				e = (byte) 0xff;
			} else {
				if (cl == 0x00) {
					// For example, previous 95 and b = 0x2A: high nibble 2 gives 97, and low
					// nibble 0xA (minus 2) gives 95.
					e = (byte) (a + chSpo2DiffS2);
				} else {
					e = (byte) (a - chSpo2DiffS2);
				}
			}
		}
		byte[] re ={a,e};
		return re;

	}

}
