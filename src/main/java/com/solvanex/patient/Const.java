/*
 * Every endpoint is Base_url joined to a path at compile time, so changing Base_url changes all of
 * them.
 */
package com.solvanex.patient;

/**
 * App-wide constants.
 */
public class Const {

    /**
     * Server addresses. Base_url has no trailing slash; paths are appended with a leading "/".
     */
    public static final class ServerUrl {

        /**
         * All fields here are compile-time constants, which Java copies into the classes that use
         * them; those classes must be recompiled after a change.
         */
        public static final String Base_url = "https://dev.server.example";

        // 设备数据上传
        public static final String NEW_DEVICE_UPLOAD_DATA = Base_url + "/api/device/newuploaddata";
        public static final String NEW_DEVICE_UPLOAD_NEWDATA = Base_url + "/api/device/newuploadnewdata";
        // 设备状态
        public static final String DEVICE_DEVICESTATUS = Base_url + "/api/device/devicestatus";

        // 租赁订单
        public static final String DEVLIST = Base_url + "/api/order/devlist";
        public static final String DEVICEEQU = Base_url + "/api/order/deviceequ";
        public static final String ADDDEVICE = Base_url + "/api/order/adddevice";
        public static final String GENORDER = Base_url + "/api/order/genorder";
        public static final String PATPLIST = Base_url + "/api/order/patplist";
        public static final String ORDERDETAIL = Base_url + "/api/order/orderdetail";
        public static final String ORDERACTION = Base_url + "/api/order/orderaction";
    }
}
