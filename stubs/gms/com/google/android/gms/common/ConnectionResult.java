/*
 * Stand-in for Google Play services' ConnectionResult (a host service, not served here): only the
 * status that ActivityNetworkAware compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
