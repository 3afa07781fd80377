/*
 * Decodes device response frames into text or small values by reading fixed byte positions. It
 * caches the latest battery, alarm switch, count and history text in static fields that each call
 * overwrites, so concurrent callers share those values. Each reader expects a frame long enough
 * for the indices it reads and throws ArrayIndexOutOfBoundsException otherwise.
 */
package com.solvanex.patient.data;

import com.solvanex.patient.utils.Utils;

public class BaseCommondManager {

	public  static String battery;
	public static int highswitch;
	public static String allcount;
	static String datastring;


	/**
	 * Byte 3 is read as a signed byte and returned as decimal text.
	 */
	public static String ReadBattery(byte[] data) {
			battery=data[3]+"";
            return battery;
		}

		/**
		 * The value comes from Utils.toHex applied to byte 4.
		 */
		public static  int ReadHighSwitch(byte[] data) {
		    highswitch=Utils.toHex(data[4]);

            return highswitch;
		}

		/**
		 * Byte 6 is returned as decimal text; byte 5 is not read.
		 */
		public static String ReadAllCount(byte[] data) {
			    allcount=data[6]+"";
			return allcount;
		}

		/**
		 * Bytes 3 to 8 give year suffix, month, day, hour, minute and second, joined without zero
		 * padding, so hour 9 and minute 5 appear as 9:5.
		 */
		public static String ReadSYStime(byte[] data) {

			String year = "20"+data[3];
			int month = data[4];
			int date = data[5];
			int hour = data[6];
			int minute = data[7];
			int second = data[8];
			String times=year+"/"+month+"/"+date+" "+hour+":"+minute+":"+second;

			return times;
		}

		/**
		 * Bytes 3 to 6 become zero-padded start and end times, so hour 7 and minute 5 give 07:05;
		 * byte 7 is skipped and byte 8 is the interval.
		 */
		public static BPWColockData ReadSPOtime(byte[] data) {

		int start_hour = data[3];
		String starthour;
		if(start_hour<10){
			starthour="0"+start_hour;
		}else{
			starthour=""+start_hour;
		}
		int start_minute = data[4];
		String startminute;
		if(start_minute<10){
			startminute="0"+start_minute;
		}else{
			startminute=""+start_minute;
		}
		int end_hour = data[5];
		String endhour;
		if(end_hour<10){
			endhour="0"+end_hour;
		}else{
			endhour=""+end_hour;
		}
		int end_minute = data[6];
			String endminute;
		if(end_minute<10){
			endminute="0"+end_minute;
		}else{
			endminute=""+end_minute;
		}
		// Masking with 0xFF reads the interval unsigned, so the byte SETSPOTime stores for 200
		// (held as -56) reads back as 200.
		int clock=data[8]& 0xFF;  //获取时间间隔
		String jiange=""+clock;

		BPWColockData colockData=new BPWColockData();
		colockData.starttime=starthour+":"+startminute;
		colockData.endtime=endhour+":"+endminute;
		colockData.jiange=jiange;
            return colockData;
        }


		/**
		 * Concatenates the decimal text of the first alllen bytes with no separator, so {1, 23,
		 * -4} gives 123-4; an alllen above data.length throws.
		 */
		public static String ReadHisData(byte[] data,int alllen) {

			// Resetting first keeps text from the previous call out of the result.
			datastring="";
			for (int i = 0; i < alllen; i++) {

				datastring=datastring+data[i];

		}
			return datastring;
	}



}
