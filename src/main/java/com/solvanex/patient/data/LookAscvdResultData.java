/*
 * Serializable result record in which every field is a string, including age, the measurements,
 * the is-prefixed flags and the result number, so callers must parse them before comparing.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class LookAscvdResultData implements Serializable {
	public String id;
	public String waist;
	public String uid;
	public String sp;
	public String age;
	public String sex;
	public String total_ch;
	public String high_dl;
	public String region;
	public String ismed;
	public String isdiabetes;
	public String issmoke;
	public String istv;
	public String is_ascvd;
	public String ctime;
	public String dl_unit;
	public String ch_unit;
	public String resnum; //min:1 avg:2 max:3
	public String resname;

}
