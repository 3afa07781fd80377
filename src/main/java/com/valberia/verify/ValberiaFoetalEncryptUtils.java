package com.valberia.verify;

/**
 * 功能描述:设备校验. 设备下发校验码, 主机用 SDK 的识别号算出7字节应答, 设备用同样的算法核对.
 */
public class ValberiaFoetalEncryptUtils {

    /**
     * @param out   应答 (7字节)
     * @param code  设备下发的校验码
     * @param rangId SDK 识别号
     */
    public void encrypt(byte[] out, byte[] code, int rangId) {
        int k = rangId & 0xffff;
        for (int i = 0; i < out.length; i++) {
            // code must not be empty: its index wraps modulo its length, and a length of 0 throws.
            k = (k * 31 + (code[i % code.length] & 0xff) + i) & 0xffff;
            out[i] = (byte) (k ^ (k >> 8));
        }
    }
}
