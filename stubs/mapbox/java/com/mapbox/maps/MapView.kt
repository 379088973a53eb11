// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the map view, which draws nothing.
package com.mapbox.maps

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.viewannotation.ViewAnnotationManager

data class MapInitOptions(val context: Context, val textureView: Boolean, val styleUri: String)

/**
 * A FrameLayout holding a [MapboxMap] with the style named in [mapInitOptions] (ready at once).
 * The map-loaded listeners hear of the map (posted on the main looper) after the first layout
 * with a nonzero size. Touches go to the [gestures] plugin: a tap to the map-click listeners, a
 * drag pans the camera and goes to the move listeners.
 */
open class MapView(context: Context, val mapInitOptions: MapInitOptions) : FrameLayout(context), MapPluginProviderDelegate {
  private val plugins = HashMap<String, Any>()
  private var loadPosted = false

  val mapboxMap: MapboxMap = MapboxMap(this, mapInitOptions.styleUri)

  @JvmName("mapboxMapCompat")
  fun getMapboxMap(): MapboxMap = mapboxMap

  val viewAnnotationManager: ViewAnnotationManager by lazy { ViewAnnotationManager(this) }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getPlugin(id: String, create: () -> T): T = plugins.getOrPut(id, create) as T

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    if (!loadPosted && width > 0 && height > 0) {
      loadPosted = true
      Handler(Looper.getMainLooper()).post { mapboxMap.notifyMapLoaded() }
    }
  }

  override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event)
}
