// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the map-loaded event's data.
package com.mapbox.maps.extension.observable.eventdata

/** When loading began and ended (milliseconds since the epoch). */
data class MapLoadedEventData(val begin: Long, val end: Long?)
