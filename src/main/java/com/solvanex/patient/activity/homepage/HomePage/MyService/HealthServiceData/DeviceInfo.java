/*
 * Stores a patient's monitor, ventilator, humidifier and mask details, and converts between the
 * numeric codes kept in some fields and their Chinese display labels. getMask_style, getMask_size
 * and GetDeviceModel turn a code into a label. The matching index methods, GetDeviceModelIndex and
 * GetUseType, turn a chosen label back into a code. The converters read their argument rather than
 * the field and change nothing, so the caller must pass the result to the setter. A label taken
 * from a getter and given to its matching index method yields the stored code again.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

import com.solvanex.patient.utils.StringUtils;

public class DeviceInfo {
    public String getMonitor_device_model() {
        return monitor_device_model;
    }

    public void setMonitor_device_model(String monitor_device_model) {
        this.monitor_device_model = monitor_device_model;
    }

    public String getMonitor_device_num() {
        return monitor_device_num;
    }

    public void setMonitor_device_num(String monitor_device_num) {
        this.monitor_device_num = monitor_device_num;
    }

    public String getVentilato_brand() {
        return ventilato_brand;
    }

    public void setVentilato_brand(String ventilato_brand) {
        this.ventilato_brand = ventilato_brand;
    }

    public String getVentilator_model() {
        return ventilator_model;
    }

    public void setVentilator_model(String ventilator_model) {
        this.ventilator_model = ventilator_model;
    }

    public String getVentilator_num() {
        return ventilator_num;
    }

    public void setVentilator_num(String ventilator_num) {
        this.ventilator_num = ventilator_num;
    }

    public int getUse_type() {
        return use_type;
    }

    public void setUse_type(int use_type) {
        this.use_type = use_type;
    }

    public String getMask_brand() {
        return mask_brand;
    }

    public void setMask_brand(String mask_brand) {
        this.mask_brand = mask_brand;
    }

    public String getMask_model() {
        return mask_model;
    }

    public void setMask_model(String mask_model) {
        this.mask_model = mask_model;
    }

    public String getMask_style() {
        // Codes "1", "2" and "3" give three labels. A null or any other code falls back to the
        // code-1 label, so an unset field displays as if it held "1".
        return "1".equals(mask_style)?"鼻罩":"2".equals(mask_style)?"口鼻罩":"3".equals(mask_style)?"鼻枕":"鼻罩";
    }
    /**
     * Reverses getMask_style on its argument, not on the field. A null, blank or unrecognised
     * label gives "" rather than a default. A label with surrounding spaces, such as " 鼻罩",
     * matches nothing and also gives "".
     */
    public String getMask_styleindex(String mask_style) {
        if(StringUtils.isNotEmptyWithTrim(mask_style)){
            if("鼻罩".equals(mask_style)){
                return "1";
            }else if("口鼻罩".equals(mask_style)){
                return "2";
            }else if("鼻枕".equals(mask_style)){
                return "3";
            }else{
                return "";
            }
        }else{
            return "";
        }

    }

    public void setMask_style(String mask_style) {
        this.mask_style = mask_style;
    }

    public String getMask_size() {
        // Uses the same pattern as getMask_style: "1" to "3" give size labels, and anything else,
        // including null, shows the code-1 label.
        return "1".equals(mask_size)?"大号":"2".equals(mask_size)?"中号":"3".equals(mask_size)?"小号":"大号";
    }
    /**
     * Reverses getMask_size on its argument. An unmatched or empty label gives "", so callers must
     * handle an empty code.
     */
    public String getMask_sizeindex(String mask_size) {
        if(StringUtils.isNotEmptyWithTrim(mask_size)){
            if("大号".equals(mask_size)){
                return "1";
            }else if("中号".equals(mask_size)){
                return "2";
            }else if("小号".equals(mask_size)){
                return "3";
            }else{
                return "";
            }
        }else{
            return "";
        }

    }
    public void setMask_size(String mask_size) {
        this.mask_size = mask_size;
    }

    public String getHumidifier_brand() {
        return humidifier_brand;
    }

    public void setHumidifier_brand(String humidifier_brand) {
        this.humidifier_brand = humidifier_brand;
    }

    public String getHumidifier_model() {
        return humidifier_model;
    }

    public void setHumidifier_model(String humidifier_model) {
        this.humidifier_model = humidifier_model;
    }

    public String getHumidifier_num() {
        return humidifier_num;
    }

    public void setHumidifier_num(String humidifier_num) {
        this.humidifier_num = humidifier_num;
    }

    public String getHumidifier_gear() {
        return humidifier_gear;
    }

    public void setHumidifier_gear(String humidifier_gear) {
        this.humidifier_gear = humidifier_gear;
    }

    /**
     * 解析使用类型 1：租用 2：购买 3：自备
     */
    public int GetUseType(String useType){
        // Maps the three use-type labels to 1, 2 and 3. Any other or empty input gives 1, so a bad
        // label is stored as the first type rather than rejected.
        if(StringUtils.isNotEmptyWithTrim(useType)){
            if("租用".equals(useType)){
                return 1;
            }
            else if("购买".equals(useType)){
                return 2;
            }
            else if("自备".equals(useType)){
                return 3;
            }
            else{
                return 1;
            }
        }else{
            return 1;
        }
    }

    /**
     * 解析型号 1飞利浦腕表、2 50S腕表、3多参监护仪
     */
    public String GetDeviceModel(String model){
        // Every input other than "2" or "3", including "1", null and unknown codes, returns the
        // code-1 label; for example, "4" gives that label.
        if(StringUtils.isNotEmptyWithTrim(model)){
            if(!"1".equals(model)){
                return "2".equals(model)?"50S腕表":"3".equals(model)?"多参监护仪":"飞利浦腕表";

            }
            else{
                return "飞利浦腕表";
            }
        }else{
            return "飞利浦腕表";
        }
    }
    /**
     * Works as the inverse of GetDeviceModel. The "2" and "3" labels map back, and anything else,
     * including empty input, yields "1". So GetDeviceModelIndex(GetDeviceModel(x)) is "1" for
     * every x other than "2" or "3".
     */
    public String GetDeviceModelIndex(String model){
        if(StringUtils.isNotEmptyWithTrim(model)){
            if(!"飞利浦腕表".equals(model)){
                return "50S腕表".equals(model)?"2":"多参监护仪".equals(model)?"3":"1";

            }
            else{
                return "1";
            }
        }else{
            return "1";
        }
    }

    public String GetUseTypeString(int useType){
        // Serves as the int counterpart of GetUseType. Values 1 to 3 map to labels, and any other
        // value, such as 0 for an unset field, shows the label for 1.
        return useType==1?"租用":useType==2?"购买":useType==3?"自备":"租用";
    }


    public String humidifier_model;
    public String humidifier_brand;
    public String humidifier_num;
    public String humidifier_gear;
    public String ventilato_brand;
    public String ventilator_model;
    public String ventilator_num;
    /**
     * Holds the numeric code 1 to 3 as produced by GetUseType; unlike the mask codes, it is kept
     * as an int.
     */
    public int use_type;

    public String mask_size;
    public String mask_model;
    /**
     * mask_style and mask_size hold the codes "1" to "3" as strings. Their getters return labels,
     * so a getter's value differs from what was set.
     */
    public String mask_style;
    public String mask_brand;

    /**
     * Holds the device-model code string, which GetDeviceModel can convert.
     * getMonitor_device_model returns it unconverted.
     */
    public String monitor_device_model;
    public String monitor_device_num;

}
