/*
 * Holds the reply to getAddDevice: the device's id, serial, type id and type name, its rental
 * price and a description, all as strings behind plain getters and setters over public fields.
 */
package com.solvanex.patient.activity.MyCash.CashData;

import java.io.Serializable;

public class AddDeviceData implements Serializable {

    public String device_id;
    public String device_sn; //设备编号
    public String device_type_id;
    /**
     * The price is a string, so any arithmetic or formatting needs an explicit parse by the
     * caller.
     */
    public String rentalprice;
    public String device_type_name;
    public String desc;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public String getDevice_type_id() {
        return device_type_id;
    }

    public void setDevice_type_id(String device_type_id) {
        this.device_type_id = device_type_id;
    }

    public String getRentalprice() {
        return rentalprice;
    }

    public void setRentalprice(String rentalprice) {
        this.rentalprice = rentalprice;
    }

    public String getDevice_type_name() {
        return device_type_name;
    }

    public void setDevice_type_name(String device_type_name) {
        this.device_type_name = device_type_name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
