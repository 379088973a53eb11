// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the annotation plugin.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate
import com.mapbox.maps.plugin.gestures.gestures

/** Makes the map's annotation managers and keeps them, in order of creation. */
class AnnotationPlugin internal constructor(internal val mapView: MapView) {
  internal val createdManagers = mutableListOf<PointAnnotationManager>()
  val managers: List<PointAnnotationManager> get() = createdManagers.toList()

  /** Drops [manager] with its annotations; it no longer hears the map's taps. */
  fun removeAnnotationManager(manager: PointAnnotationManager) {
    createdManagers.remove(manager)
    mapView.gestures.removeOnMapClickListener(manager.mapClickListener)
  }
}

val MapPluginProviderDelegate.annotations: AnnotationPlugin
  get() = getPlugin("annotation") { AnnotationPlugin(this as MapView) }
