/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi (play-services-location), which
 * no registry here serves. Only the member the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);
}
