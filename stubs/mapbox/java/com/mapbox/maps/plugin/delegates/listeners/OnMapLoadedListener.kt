// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the map-loaded listener.
package com.mapbox.maps.plugin.delegates.listeners

import com.mapbox.maps.extension.observable.eventdata.MapLoadedEventData

fun interface OnMapLoadedListener {
  fun onMapLoaded(eventData: MapLoadedEventData)
}
