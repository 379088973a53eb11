// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the user's telemetry opt-in.
package com.mapbox.maps.module

/** The user's telemetry choice, kept in the app's shared preferences. */
interface MapTelemetry {
  fun setUserTelemetryRequestState(enabled: Boolean)
  fun getUserTelemetryRequestState(): Boolean
}
