/*
 * Keeps an insertion-ordered, de-duplicated set of found devices in mDeviceMap, keyed by address
 * when one is present and by the serial number sn otherwise. addDevice, hasDevice and removeDevice
 * all choose the key this way, so a device is found or removed only under the same identifier it
 * was stored with. addDevice also requires a non-blank name. removeDuocanDevice instead drops
 * entries keyed by the device's head and chest addresses.
 */
package com.solvanex.patient.data;

import com.solvanex.patient.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceSearchDataList {
    /**
     * LinkedHashMap keeps devices in the order they were first added. The field is public, so
     * callers can read or change it directly.
     */
    public Map<String, DeviceSearchData> mDeviceMap;

    public DeviceSearchDataList() {
        mDeviceMap = new LinkedHashMap<String, DeviceSearchData>();
    }
    public void addDevice(DeviceSearchData device){
        // A device without a non-blank name is never stored. An existing key keeps its first
        // device, so a later duplicate is ignored rather than replacing it.
        if(StringUtils.isNotEmptyWithTrim( device.address ) && StringUtils.isNotEmptyWithTrim( device.name )){
            if(!mDeviceMap.containsKey( device.getAddress() )){
                mDeviceMap.put( device.getAddress(),device );
            }
        }else if(StringUtils.isNotEmptyWithTrim( device.sn ) && StringUtils.isNotEmptyWithTrim( device.name )){
            if(!mDeviceMap.containsKey( device.sn )){
                mDeviceMap.put( device.sn,device );
            }
        }
    }
    /**
     * Unlike addDevice, this ignores the name. When the address is non-blank only that key is
     * checked; sn is checked only when the address is blank.
     */
    public boolean hasDevice( final DeviceSearchData device){
        if(StringUtils.isNotEmptyWithTrim( device.getAddress() )){
            if(mDeviceMap.containsKey( device.getAddress() )){
                return true;
            }
            return false;
        }else{
            if(StringUtils.isNotEmptyWithTrim( device.sn ) && mDeviceMap.containsKey( device.sn )){
                return true;
            }
            return false;
        }
    }
    public void removeDevice( DeviceSearchData device){
        if(StringUtils.isNotEmptyWithTrim( device.getAddress() )){
            if(mDeviceMap.containsKey( device.getAddress() )){
                mDeviceMap.remove( device.getAddress() );
            }
        }else if(mDeviceMap.containsKey( device.sn )){
                mDeviceMap.remove( device.sn );
            }
        }
    /**
     * Removes up to two entries, one for each non-blank head or chest address, whatever key the
     * device itself was stored under.
     */
    public void removeDuocanDevice( DeviceSearchData device){
        if(StringUtils.isNotEmptyWithTrim( device.getHeadaddress() )){
            mDeviceMap.remove( device.getHeadaddress() );
        }
        if(StringUtils.isNotEmptyWithTrim( device.getChestaddress() )){
            mDeviceMap.remove( device.getChestaddress() );
        }
    }
    public void Clear() {
        mDeviceMap.clear();
    }

}
