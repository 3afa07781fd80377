/*
 * Builds the check code in one pass, accumulating the sum and the XOR together.
 */
package com.valberia.cms50s.code.tools;

/**
 * 功能描述:血氧数据段校验编码，结果放进结束指令交给设备核对
 */
public class CodecUtils {

    /**
     * 把一段血氧值编成 8 个 7 位字节：[0..2] 样本数，[3..6] 样本和（均为低位在前的 7 位分组），
     * [7] 所有样本的异或。例如 {97, 96} 得到 02 00 00 41 01 00 00 01。
     */
    public static byte[] encode(byte[] spo2Samples) {
        int count = spo2Samples.length;
        int sum = 0;
        int xor = 0;
        for (byte b : spo2Samples) {
            sum += b & 0x7F;
            xor ^= b & 0x7F;
        }
        byte[] code = new byte[8];
        for (int i = 0; i < 3; i++) {
            code[i] = (byte) ((count >> (7 * i)) & 0x7F);
        }
        for (int i = 0; i < 4; i++) {
            code[3 + i] = (byte) ((sum >> (7 * i)) & 0x7F);
        }
        // Each sample is masked to 7 bits first, so the XOR stays below 0x80 and needs no mask. A
        // count above 21 bits or a sum above 28 bits is truncated.
        code[7] = (byte) xor;
        return code;
    }
}
