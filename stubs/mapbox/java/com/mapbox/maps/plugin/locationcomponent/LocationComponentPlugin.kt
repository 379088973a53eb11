// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the location puck, fed by Android's LocationManager.
package com.mapbox.maps.plugin.locationcomponent

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate
import com.mapbox.maps.plugin.observeMapLifecycle

fun interface OnIndicatorPositionChangedListener {
  fun onIndicatorPositionChanged(point: Point)
}

/** How the puck looks; the stand-in keeps only whether it shows a bearing arrow. */
sealed class LocationPuck
data class LocationPuck2D(val withBearing: Boolean = false) : LocationPuck()

fun createDefault2DPuck(withBearing: Boolean = false): LocationPuck2D = LocationPuck2D(withBearing)

/** The layer that stands for the puck in the style while the component is enabled. */
class LocationIndicatorLayer internal constructor() : Layer() {
  override val layerId: String = LAYER_ID

  companion object {
    const val LAYER_ID = "mapbox-location-indicator-layer"
  }
}

/**
 * While [enabled] (and the map not stopped) it listens to every provider of Android's
 * LocationManager on the main looper and moves the indicator to each new fix, telling the
 * indicator-position listeners.
 */
class LocationComponentPlugin internal constructor(private val mapView: MapView) {
  private val listeners = mutableListOf<OnIndicatorPositionChangedListener>()
  private val locationManager = mapView.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
  private val providerListeners = mutableListOf<LocationListener>()
  private var stopped = false
  private var lastFix: Location? = null

  var enabled: Boolean = false
    set(value) {
      field = value
      refresh()
    }
  var locationPuck: LocationPuck = LocationPuck2D()
  var puckBearing: PuckBearing = PuckBearing.HEADING
  var puckBearingEnabled: Boolean = false
  var pulsingEnabled: Boolean = false
  var showAccuracyRing: Boolean = false

  init {
    observeMapLifecycle(mapView) {
      when (it) {
        Lifecycle.Event.ON_START -> { stopped = false; refresh() }
        Lifecycle.Event.ON_STOP -> { stopped = true; refresh() }
        else -> {}
      }
    }
  }

  fun updateSettings(block: LocationComponentPlugin.() -> Unit) = block()

  fun addOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
    listeners.add(listener)
  }

  fun removeOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
    listeners.remove(listener)
  }

  private fun refresh() {
    val on = enabled && !stopped
    mapView.mapboxMap.getStyle { style ->
      val present = style.styleLayerExists(LocationIndicatorLayer.LAYER_ID)
      if (on && !present) style.addLayer(LocationIndicatorLayer())
      if (!on && present) style.removeStyleLayer(LocationIndicatorLayer.LAYER_ID)
    }
    if (on && providerListeners.isEmpty()) start() else if (!on) stop()
  }

  private fun start() {
    val manager = locationManager ?: return
    try {
      val lastKnown = manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
      lastKnown?.let { Handler(Looper.getMainLooper()).post { onFix(it) } }
      for (provider in manager.allProviders) {
        val listener = LocationListener { onFix(it) }
        manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        providerListeners.add(listener)
      }
    } catch (e: SecurityException) {
      Log.w("LocationComponent", "No location permission", e)
    }
  }

  private fun stop() {
    providerListeners.forEach { locationManager?.removeUpdates(it) }
    providerListeners.clear()
  }

  /** The passive provider repeats the other providers' fixes: a fix equal to the last one is dropped. */
  private fun onFix(location: Location) {
    if (providerListeners.isEmpty()) return
    val last = lastFix
    if (last != null && last.time == location.time && last.latitude == location.latitude &&
      last.longitude == location.longitude) return
    lastFix = Location(location)
    val point = Point.fromLngLat(location.longitude, location.latitude)
    listeners.toList().forEach { it.onIndicatorPositionChanged(point) }
  }
}

val MapPluginProviderDelegate.location: LocationComponentPlugin
  get() = getPlugin("location") { LocationComponentPlugin(this as MapView) }
