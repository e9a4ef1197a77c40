/*
 * Stand-in for Google Analytics' Tracker (a host service, not served here): it sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
