// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: point annotations and their taps.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import android.util.Log
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.gestures

fun interface OnPointAnnotationClickListener {
  fun onAnnotationClick(annotation: PointAnnotation): Boolean
}

class PointAnnotation internal constructor(val id: Long, var point: Point) {
  var iconAnchor: IconAnchor? = null
  var iconImageBitmap: Bitmap? = null
  var iconOffset: List<Double>? = null
}

class PointAnnotationOptions {
  var point: Point? = null
  var iconAnchor: IconAnchor? = null
  var iconImageBitmap: Bitmap? = null
  var iconOffset: List<Double>? = null

  fun withPoint(point: Point) = apply { this.point = point }
  fun withIconAnchor(iconAnchor: IconAnchor) = apply { this.iconAnchor = iconAnchor }
  fun withIconImage(bitmap: Bitmap) = apply { iconImageBitmap = bitmap }
}

/**
 * Holds point annotations. It hears the map's taps through its own click listener on the gestures
 * plugin (added when it is made): a tap on an annotation's icon (its bitmap placed by anchor and
 * offset, widened by a few dp) goes to the click listeners, topmost annotation first.
 */
class PointAnnotationManager internal constructor(private val mapView: MapView) {
  private val list = mutableListOf<PointAnnotation>()
  private val clickListeners = mutableListOf<OnPointAnnotationClickListener>()
  private var nextId = 0L

  /** The annotations held, in order of creation. */
  val annotations: List<PointAnnotation> get() = list.toList()

  internal val mapClickListener = OnMapClickListener { onMapClick(it) }

  fun create(options: PointAnnotationOptions): PointAnnotation {
    val point = requireNotNull(options.point) { "A point annotation needs a point" }
    return PointAnnotation(nextId++, point).apply {
      iconAnchor = options.iconAnchor
      iconImageBitmap = options.iconImageBitmap
      iconOffset = options.iconOffset
      list.add(this)
    }
  }

  /** The annotation is live (its fields are read at each tap); this only checks it is held. */
  fun update(annotation: PointAnnotation) {
    if (annotation !in list) Log.w("PointAnnotationManager", "Update of an annotation not held: ${annotation.id}")
  }

  fun delete(annotation: PointAnnotation) {
    list.remove(annotation)
  }

  fun addClickListener(listener: OnPointAnnotationClickListener): Boolean = clickListeners.add(listener)


  /** True when a click listener consumed the tap. */
  private fun onMapClick(point: Point): Boolean {
    val map = mapView.mapboxMap
    val tap = map.pixelForCoordinate(point)
    val slop = 8 * mapView.resources.displayMetrics.density
    val hit = list.asReversed().firstOrNull { annotation ->
      val at = map.pixelForCoordinate(annotation.point)
      val w = annotation.iconImageBitmap?.width?.toDouble() ?: 0.0
      val h = annotation.iconImageBitmap?.height?.toDouble() ?: 0.0
      val anchor = (annotation.iconAnchor ?: IconAnchor.CENTER).name
      val left = at.x + (annotation.iconOffset?.getOrNull(0) ?: 0.0) -
        if (anchor.contains("LEFT")) 0.0 else if (anchor.contains("RIGHT")) w else w / 2
      val top = at.y + (annotation.iconOffset?.getOrNull(1) ?: 0.0) -
        if (anchor.contains("TOP")) 0.0 else if (anchor.contains("BOTTOM")) h else h / 2
      tap.x >= left - slop && tap.x <= left + w + slop && tap.y >= top - slop && tap.y <= top + h + slop
    } ?: return false
    return clickListeners.toList().any { it.onAnnotationClick(hit) }
  }
}

fun AnnotationPlugin.createPointAnnotationManager(): PointAnnotationManager =
  PointAnnotationManager(mapView).also {
    createdManagers.add(it)
    mapView.gestures.addOnMapClickListener(it.mapClickListener)
  }
