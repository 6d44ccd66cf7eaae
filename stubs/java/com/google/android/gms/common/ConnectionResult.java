/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (play-services-base), which no registry
 * here serves: the outcome of a Play services check or connection.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    /** The device has no location service to hand on to. */
    public static final int SERVICE_MISSING = 1;
}
