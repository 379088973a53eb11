// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: views pinned to map coordinates.
package com.mapbox.maps.viewannotation

import android.view.View
import android.widget.FrameLayout
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationOptions

interface OnViewAnnotationUpdatedListener {
  fun onViewAnnotationPositionUpdated(view: View, leftTopCoordinate: ScreenCoordinate, width: Double, height: Double) {}
  fun onViewAnnotationVisibilityUpdated(view: View, visible: Boolean) {}
}

fun ViewAnnotationOptions.Builder.geometry(geometry: Geometry): ViewAnnotationOptions.Builder = annotatedFeature(geometry)

inline fun viewAnnotationOptions(block: ViewAnnotationOptions.Builder.() -> Unit): ViewAnnotationOptions =
  ViewAnnotationOptions.Builder().apply(block).build()

/**
 * Puts each annotation view in the map view, sized by the options' width/height (else the view's
 * own measured size), with its top-left corner at the geometry's pixel moved by the first of the
 * variable anchors and its offsets (as in the SDK: a positive x moves it right, a positive y up),
 * through translationX/translationY. It follows camera changes and map resizes, and tells its
 * listeners of visibility (the annotation's box touching the map's) and position changes.
 */
class ViewAnnotationManager(private val mapView: MapView) {
  private class Entry(var options: ViewAnnotationOptions, var visible: Boolean = false, var position: List<Double>? = null)

  private val entries = LinkedHashMap<View, Entry>()
  private val listeners = mutableListOf<OnViewAnnotationUpdatedListener>()
  private val viewLayoutListener = View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> entries[v]?.let { place(v, it) } }

  init {
    mapView.mapboxMap.subscribeCameraChanged { placeAll() }
    mapView.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
      if (r - l != or - ol || b - t != ob - ot) placeAll()
    }
  }

  /** The annotation views, in the order they were added. */
  val annotations: List<View> get() = entries.keys.toList()

  /** The options held for [view] (the merge of all updates), or null if it is not an annotation. */
  fun getViewAnnotationOptions(view: View): ViewAnnotationOptions? = entries[view]?.options

  fun addViewAnnotation(view: View, options: ViewAnnotationOptions) {
    require(view !in entries) { "The view is already an annotation" }
    requireNotNull(options.annotatedFeature) { "A view annotation needs a geometry" }
    val entry = Entry(options)
    entries[view] = entry
    (view.parent as? android.view.ViewGroup)?.removeView(view)
    mapView.addView(view, layoutParamsFor(view, options))
    view.addOnLayoutChangeListener(viewLayoutListener)
    place(view, entry)
  }

  /** Merges [options] (its null fields keep the held ones) and re-places the view; false if it is no annotation. */
  fun updateViewAnnotation(view: View, options: ViewAnnotationOptions): Boolean {
    val entry = entries[view] ?: return false
    val old = entry.options
    entry.options = ViewAnnotationOptions(
      options.annotatedFeature ?: old.annotatedFeature,
      options.width ?: old.width,
      options.height ?: old.height,
      options.allowOverlap ?: old.allowOverlap,
      options.allowOverlapWithPuck ?: old.allowOverlapWithPuck,
      options.variableAnchors ?: old.variableAnchors,
    )
    if (options.width != null || options.height != null) view.layoutParams = layoutParamsFor(view, entry.options)
    place(view, entry)
    return true
  }

  fun removeViewAnnotation(view: View): Boolean {
    val entry = entries.remove(view) ?: return false
    view.removeOnLayoutChangeListener(viewLayoutListener)
    mapView.removeView(view)
    if (entry.visible) listeners.toList().forEach { it.onViewAnnotationVisibilityUpdated(view, false) }
    return true
  }

  fun addOnViewAnnotationUpdatedListener(listener: OnViewAnnotationUpdatedListener) {
    listeners.add(listener)
  }

  /** The options' size in pixels where given (and > 0), else the view's own size unconstrained. */
  private fun sizeOf(view: View, options: ViewAnnotationOptions): Pair<Double, Double> {
    if ((options.width ?: 0.0) <= 0.0 || (options.height ?: 0.0) <= 0.0) {
      val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
      view.measure(unspecified, unspecified)
    }
    return (options.width?.takeIf { it > 0 } ?: view.measuredWidth.toDouble()) to
      (options.height?.takeIf { it > 0 } ?: view.measuredHeight.toDouble())
  }

  private fun layoutParamsFor(view: View, options: ViewAnnotationOptions): FrameLayout.LayoutParams {
    val (w, h) = sizeOf(view, options)
    return FrameLayout.LayoutParams(w.toInt(), h.toInt())
  }

  private fun placeAll() = entries.entries.toList().forEach { (view, entry) -> place(view, entry) }

  private fun place(view: View, entry: Entry) {
    val options = entry.options
    val point = options.annotatedFeature as? Point ?: return
    val pixel = mapView.mapboxMap.pixelForCoordinate(point)
    val w = options.width?.takeIf { it > 0 } ?: view.width.takeIf { it > 0 }?.toDouble() ?: view.measuredWidth.toDouble()
    val h = options.height?.takeIf { it > 0 } ?: view.height.takeIf { it > 0 }?.toDouble() ?: view.measuredHeight.toDouble()
    val config = options.variableAnchors?.firstOrNull()
    val anchor = (config?.anchor ?: ViewAnnotationAnchor.CENTER).name
    val left = pixel.x + (config?.offsetX ?: 0.0) -
      if (anchor.contains("LEFT")) 0.0 else if (anchor.contains("RIGHT")) w else w / 2
    val top = pixel.y - (config?.offsetY ?: 0.0) -
      if (anchor.contains("TOP")) 0.0 else if (anchor.contains("BOTTOM")) h else h / 2
    view.translationX = (left - view.left).toFloat()
    view.translationY = (top - view.top).toFloat()
    val visible = left <= mapView.width && left + w >= 0 && top <= mapView.height && top + h >= 0
    val position = listOf(left, top, w, h)
    val notify = listeners.toList()
    if (visible != entry.visible) {
      entry.visible = visible
      notify.forEach { it.onViewAnnotationVisibilityUpdated(view, visible) }
    }
    if (visible && position != entry.position) {
      entry.position = position
      notify.forEach { it.onViewAnnotationPositionUpdated(view, ScreenCoordinate(left, top), w, h) }
    }
  }
}
