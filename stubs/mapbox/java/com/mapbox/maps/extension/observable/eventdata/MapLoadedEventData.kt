// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the map-loaded event's data.
package com.mapbox.maps.extension.observable.eventdata

/** The map-loaded event; the stand-in's carries nothing that callers read. */
class MapLoadedEventData
