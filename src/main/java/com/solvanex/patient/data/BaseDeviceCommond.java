/*
 * Builds command frames for the device by appending a payload to one of two shared static prefixes
 * through BaseCMD. Query and alarm-switch commands append an empty payload. The two time-setting
 * commands append an opcode, the values and a checksum byte from Utils.getXor. The prefixes are
 * public mutable arrays, so each frame starts with whatever they hold when the builder runs.
 */
package com.solvanex.patient.data;

import com.solvanex.patient.utils.Utils;

public class BaseDeviceCommond {
	/**
	 * Prefix used by the query, check, history and reset builders.
	 */
	public static byte[] Basecmd={};
	/**
	 * Prefix used by the set-time, alarm-switch and SpO2-time builders.
	 */
	public static byte[] SetBasecmd={};

	//开始检测
	  public static byte[] STARTCHECK(){
		  byte[] DATA = {};

		  return BaseCMD(Basecmd,DATA);
	  }


	//停止检测
	public static byte[] STOPCHECK(){
		byte[] DATA = {};

		return BaseCMD(Basecmd,DATA);
	}

	//获取历史数据
	public static byte[] GETHISTORYDATA(){
		byte[] DATA = {};

		return BaseCMD(Basecmd,DATA);
	}


	//清空历史数据
	public static byte[] CLEARHISTORYDATA(){
		byte[] DATA = {};

		return BaseCMD(Basecmd,DATA);
	}



	//获取系统时间
	public static byte[] GETSYSTIME(){
		byte[] DATA = {};

		return BaseCMD(Basecmd,DATA);
	}

	//获取血氧时间（定时测量时间）
	public static byte[] GETSPOTIME(){
		byte[] DATA = {};

		return BaseCMD(Basecmd,DATA);
	}

	//获取设备信息
	public static byte[] GETDEVICEINFO(){
		byte[] DATA = {};

		return BaseCMD(Basecmd,DATA);
	}


	//恢复出厂设置
	public static byte[] RESET(){
		byte[] DATA = {};

		return BaseCMD(Basecmd,DATA);
	}

	//设置系统时间
	public static byte[] SETSYSTIME(){
		// Reads the local clock at call time, so the frame carries the phone's time from the
		// moment it is built.
		java.util.Calendar calendar=java.util.Calendar.getInstance();
		String year=calendar.get(java.util.Calendar.YEAR)+"";
		// Keeps the last two digits of the four-digit year.
		String yearSuffix=year.substring(2,4);

		int year2=Integer.parseInt(yearSuffix);
		// Calendar.MONTH counts from 0, so 1 is added to get 1 to 12.
		int month=calendar.get(java.util.Calendar.MONTH)+1;
		int day=calendar.get(java.util.Calendar.DAY_OF_MONTH);
		int hour=calendar.get(java.util.Calendar.HOUR_OF_DAY);
		int minute=calendar.get(java.util.Calendar.MINUTE);
		int second=calendar.get(java.util.Calendar.SECOND);
		// The checksum input starts with 0 and 0x07 ahead of opcode 0x20; those two bytes are not
		// sent, but removing them would change the checksum value.
		byte[] DATA={0,0x07,0x20,(byte)year2,(byte) month,(byte) day,(byte) hour,(byte) minute,(byte) second};

		// 异或校验值
		byte xor= (byte) Utils.getXor(DATA);

		// Sent payload: opcode, the six time bytes, then the checksum.
		byte[] res={0x20,(byte)year2,(byte) month,(byte) day,(byte) hour,(byte) minute,(byte) second,xor};

		return BaseCMD(SetBasecmd,res);
	}

	//打开高低报警
	public static byte[] SETSWITCHON(){
		byte[] DATA = {};

		return BaseCMD(SetBasecmd,DATA);
	}

	//关闭高低报警
	public static byte[] SETSWITCHOFF(){
		byte[] DATA = {};

		return BaseCMD(SetBasecmd,DATA);
	}

	//设置起始血氧时间
	public static byte[] SETSPOTime(int start_hour,int start_minute,int end_hour,int end_minute,byte collect_type,int clock){//定时时间  时间间隔

		// Same layout as SETSYSTIME with opcode 0x21; each int is cast to byte, so values above
		// 127 wrap, and clock 200 is stored as -56.
		byte[] data={0,0x07,0x21,(byte)start_hour,(byte) start_minute,(byte) end_hour,(byte) end_minute,collect_type,(byte) clock};

		// 异或校验值
		byte xor= (byte) Utils.getXor(data);

		byte[] res={0x21,(byte)start_hour,(byte) start_minute,(byte) end_hour,(byte) end_minute,collect_type,(byte) clock,xor};

		return BaseCMD(SetBasecmd,res);
	}

	/**
	 * Returns a new array holding first's bytes followed by second's; neither input is modified,
	 * and a null argument throws NullPointerException.
	 */
	public static byte[] BaseCMD(byte[] first,byte[] second) {

		byte[] byteSum = new byte[first.length + second.length];

		System.arraycopy(first, 0, byteSum, 0, first.length);
		System.arraycopy(second, 0, byteSum, first.length, second.length);

		return byteSum;

	}
}
