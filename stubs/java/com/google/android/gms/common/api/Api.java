/*
 * Stand-in for com.google.android.gms.common.api.Api (play-services-base), which no registry here
 * serves: names a Play services API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
