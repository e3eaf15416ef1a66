/*
 * Stand-in for Google Play Services' location API (not served by any registry), written from the
 * SDK's callers; the work is handed on to the platform's android.location.LocationManager.
 * Api names what a GoogleApiClient is built for; LocationServices.API is the only one here.
 */
package com.google.android.gms.common.api;

/**
 * Empty and not generic, unlike Play Services' Api<O>.
 */
public final class Api {
}
