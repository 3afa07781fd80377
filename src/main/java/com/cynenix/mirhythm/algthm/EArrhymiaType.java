/*
 * Numbers 26 arrhythmia types with codes 0 to 25, and E_ARR_MAX holds 26 as their count. getValue
 * returns the code, and setValue changes it at run time for every user of that constant.
 */
package com.cynenix.mirhythm.algthm;

/**
 * 心律类型枚举值
 *
 */
public enum EArrhymiaType {
    E_ARR_ASY(0),
    E_ARR_FIB(1),
    E_ARR_VTA(2),
    E_ARR_ROT(3),
    E_ARR_RUN(4),
    E_ARR_VEN(5),
    E_ARR_CPT(6),
    E_ARR_PVC(7),
    E_ARR_BGM(8),
    E_ARR_TGM(9),
    E_ARR_TAC(10),
    E_ARR_BRD(11),
    E_ARR_IRR(12),
    E_ARR_PNC(13),
    E_ARR_PNP(14),
    E_ARR_PNF(15),
    E_ARR_MIS(16),
    E_ARR_VBR(17),
    E_ARR_IPVC(18),
    E_ARR_APB(19),
    E_ARR_LRN(20),
    E_ARR_OFF(21),
    E_ARR_NML(22),
    E_ARR_PAC(23),
    E_ARR_NOS(24),
    E_ARR_NON(25),
    E_ARR_MAX(26);  // the number of arrhythmia type

    private int value;

    EArrhymiaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
