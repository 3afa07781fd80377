/*
 * Generic response wrapper. Gson's SerializedName maps serverCode and msg to the keys code and
 * message, and data carries the typed payload. isSuccess and needLogin compare serverCode with 200
 * and with ErrorCode.LOGIN_INVALID (401).
 */
package com.solvanex.patient.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Result<T> implements Serializable {

    /**
     * Java serialization reads this value whatever its access modifier.
     */
    protected static final long serialVersionUID = -3857660513682424679L;

    public static final int SUCCESS = 200;

    @SerializedName("code")
    public int serverCode; // 后台服务器的代码值

    public int request;
    public int isToast;
    public int more; // 0则是没有更多了,1是有更多
    public String api;
    @SerializedName("message")
    public String msg;
    public T data;

    /**
     * True only for exactly 200. Any other code counts as failure, including other 2xx values.
     */
    public boolean isSuccess() {
        return serverCode == SUCCESS;
    }

	public boolean needLogin() {
		return serverCode == ErrorCode.LOGIN_INVALID;
	}

    /**
     * NETWORK_ERROR and UNKNOWN_ERROR use values in the 5000 range, outside the 4xx codes listed
     * beside them, so they cannot clash with those codes.
     */
    public static class ErrorCode {

        public static final int SERVER_ERROR = 400; //服务器错误
        public static final int LOGIN_INVALID = 401; // 没登录或登录失效
        public static final int UNAUTHORIZED = 403; // 无权限访问
        public static final int NO_USER = 411;// 用户不存在


        public static final int NETWORK_ERROR = 5001; // 网络连接失败
        public static final int UNKNOWN_ERROR = 5000; // 不明错误

        public static final int ALREADY_REQUEST = 417;// 已预约
        public static final int ALREADY_ADDED = 418; // 已关注

        public static final int USER_EXISTS = 410; // 用户已存在
        public static final int USER_NAME_OR_PASSWORD_INVALID = 412; // 用户名或者密码不正确
        public static final int SMS_INVALID = 415; // 验证码无效
        public static final int SMS_FREQUENT = 416; // 验证码发送间隔不正常
    }

}
