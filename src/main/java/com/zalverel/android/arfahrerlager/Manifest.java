/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.zalverel.android.arfahrerlager;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalverel.android.arfahrerlager.permission.C2D_MESSAGE";
    }
}
