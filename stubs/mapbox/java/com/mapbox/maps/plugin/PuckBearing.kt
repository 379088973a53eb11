// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the puck bearing source.
package com.mapbox.maps.plugin

/** Where the location puck takes its bearing from. */
enum class PuckBearing { HEADING }
