/*
 * Holds three custom permission name strings as constants in a nested class, so code can refer to
 * them by field name.
 */
package com.solvanex.patient;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solvanex.patient.permission.C2D_MESSAGE";
        public static final String MESSAGE     = "com.solvanex.patient.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.solvanex.patient.permission.MIPUSH_RECEIVE";
    }
}
