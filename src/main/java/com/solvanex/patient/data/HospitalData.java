package com.solvanex.patient.data;

import java.io.Serializable;

public class HospitalData implements Serializable {
	public String hospital_id;
	public String hospital_name;
}
