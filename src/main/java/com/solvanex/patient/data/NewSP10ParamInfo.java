/*
 * Holds one set of named measurement values as strings. Each field is public and can also be
 * reached through a matching getter and setter. The accessors add no checks or conversion, so
 * callers must parse the text themselves, and a null stored through a setter comes back unchanged
 * from the getter.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class NewSP10ParamInfo implements Serializable {
	/**
	 * Kept as text like every other field here. Nothing in this class makes it agree with the
	 * length of any data list.
	 */
	public String DataLenth;
	public String FVC;
	public String FEV1;
	public String PEF;
	public String FEV1Per;
	public String FEF25;
	public String FEF50;
	public String FEF75;
	public String FEF2575;
	public String FET;// 呼气时间
	public String EVOL;// 呼气容积
	public String EOTV;// 呼气结束容积
	public String PEFT;

	/**
	 * Each setter overwrites the public field directly, so a write through an accessor has the
	 * same effect as a direct write to the field.
	 */
	public String getFVC() {
		return FVC;
	}

	public void setFVC(String fVC) {
		FVC = fVC;
	}

	public String getFEV1() {
		return FEV1;
	}

	public void setFEV1(String fEV1) {
		FEV1 = fEV1;
	}

	public String getPEF() {
		return PEF;
	}

	public void setPEF(String pEF) {
		PEF = pEF;
	}

	public String getFEV1Per() {
		return FEV1Per;
	}

	public void setFEV1Per(String fEV1Per) {
		FEV1Per = fEV1Per;
	}

	public String getFEF25() {
		return FEF25;
	}

	public void setFEF25(String fEF25) {
		FEF25 = fEF25;
	}

	public String getFEF50() {
		return FEF50;
	}

	public void setFEF50(String fEF50) {
		FEF50 = fEF50;
	}

	public String getFEF75() {
		return FEF75;
	}

	public void setFEF75(String fEF75) {
		FEF75 = fEF75;
	}

	public String getFEF2575() {
		return FEF2575;
	}

	public void setFEF2575(String fEF2575) {
		FEF2575 = fEF2575;
	}

	public String getFET() {
		return FET;
	}

	public void setFET(String fET) {
		FET = fET;
	}

	public String getEVOL() {
		return EVOL;
	}

	public void setEVOL(String eVOL) {
		EVOL = eVOL;
	}

	public String getEOTV() {
		return EOTV;
	}

	public void setEOTV(String eOTV) {
		EOTV = eOTV;
	}

	public String getPEFT() {
		return PEFT;
	}

	public void setPEFT(String pEFT) {
		PEFT = pEFT;
	}

	public String getDataLenth() {
		return DataLenth;
	}

	public void setDataLenth(String dataLenth) {
		DataLenth = dataLenth;
	}

}
