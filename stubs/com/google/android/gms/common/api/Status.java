/*
 * Stand-in for Google Play Services' location API (not served by any registry), written from the
 * SDK's callers; the work is handed on to the platform's android.location.LocationManager.
 * Status is the result of a call. The stand-in's calls do their work at once and cannot fail, so a
 * Status only says that the call is done; the SDK reads nothing from it.
 */
package com.google.android.gms.common.api;

/**
 * Empty, where Play Services' Status carries a status code and isSuccess().
 */
public class Status {
}
