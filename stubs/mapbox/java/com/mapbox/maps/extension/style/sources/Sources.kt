// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: adding sources to a style.
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource

/** Adds [source] to the style (an id already taken is refused and logged). */
fun MapboxStyleManager.addSource(source: GeoJsonSource) {
  insertSource(source)
}
