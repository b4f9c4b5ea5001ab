/*
 * Holds the permission name string for receiving map data.
 */
package com.valberen.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.valberen.android.permission.MAPS_RECEIVE";
    }
}
