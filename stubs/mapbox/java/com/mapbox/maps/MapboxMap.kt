// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the map's camera, projection and queries.
package com.mapbox.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.observable.eventdata.MapLoadedEventData
import com.mapbox.maps.extension.style.expressions.generated.ExpressionEvaluator
import com.mapbox.maps.plugin.delegates.listeners.OnMapLoadedListener
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

data class ScreenCoordinate(val x: Double, val y: Double)

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

data class CoordinateBounds(val southwest: Point, val northeast: Point)

/** A camera change: a null field keeps the map's current value. */
data class CameraOptions(
  val center: Point? = null,
  val padding: EdgeInsets? = null,
  val anchor: ScreenCoordinate? = null,
  val zoom: Double? = null,
  val bearing: Double? = null,
  val pitch: Double? = null,
) {
  class Builder {
    private var options = CameraOptions()
    fun center(center: Point?) = apply { options = options.copy(center = center) }
    fun padding(padding: EdgeInsets?) = apply { options = options.copy(padding = padding) }
    fun anchor(anchor: ScreenCoordinate?) = apply { options = options.copy(anchor = anchor) }
    fun zoom(zoom: Double?) = apply { options = options.copy(zoom = zoom) }
    fun bearing(bearing: Double?) = apply { options = options.copy(bearing = bearing) }
    fun pitch(pitch: Double?) = apply { options = options.copy(pitch = pitch) }
    fun build(): CameraOptions = options
  }
}

data class CameraState(
  val center: Point,
  val padding: EdgeInsets,
  val zoom: Double,
  val bearing: Double,
  val pitch: Double,
)

fun CameraState.toCameraOptions(): CameraOptions = CameraOptions(center, padding, null, zoom, bearing, pitch)

/** Where a layer goes: just above [above], just below [below], or at index [at] (bottom = 0). */
data class LayerPosition(val above: String?, val below: String?, val at: Int?)

class RenderedQueryGeometry(val screenCoordinate: ScreenCoordinate)

/** The layers to query; callers pass no filter. */
class RenderedQueryOptions(val layerIds: List<String>, @Suppress("UNUSED_PARAMETER") filter: Any?)

class QueriedFeature(val feature: Feature, val source: String)

class QueriedRenderedFeature(val queriedFeature: QueriedFeature)

/** The cluster expansion zoom is [value] (a number). */
class FeatureExtensionValue(val value: Any?)

/** A result that holds either an [error] or a [value]. */
class Expected<E, V> private constructor(val error: E?, val value: V?, val isError: Boolean) {
  val isValue: Boolean get() = !isError
  override fun toString() = if (isError) "Error($error)" else "Value($value)"

  companion object {
    fun <E, V> value(value: V): Expected<E, V> = Expected(null, value, false)
    fun <E, V> error(error: E): Expected<E, V> = Expected(error, null, true)
  }
}

enum class ViewAnnotationAnchor { TOP, LEFT, BOTTOM, RIGHT, TOP_LEFT, BOTTOM_RIGHT, TOP_RIGHT, BOTTOM_LEFT, CENTER }

data class ViewAnnotationAnchorConfig(val anchor: ViewAnnotationAnchor, val offsetX: Double = 0.0, val offsetY: Double = 0.0) {
  class Builder {
    private var config = ViewAnnotationAnchorConfig(ViewAnnotationAnchor.CENTER)
    fun anchor(anchor: ViewAnnotationAnchor) = apply { config = config.copy(anchor = anchor) }
    fun offsetX(offsetX: Double) = apply { config = config.copy(offsetX = offsetX) }
    fun offsetY(offsetY: Double) = apply { config = config.copy(offsetY = offsetY) }
    fun build(): ViewAnnotationAnchorConfig = config
  }
}

/** A view annotation's settings: a null field leaves the annotation's value as it is. */
data class ViewAnnotationOptions(
  val annotatedFeature: com.mapbox.geojson.Geometry? = null,
  val width: Double? = null,
  val height: Double? = null,
  val allowOverlap: Boolean? = null,
  val allowOverlapWithPuck: Boolean? = null,
  val variableAnchors: List<ViewAnnotationAnchorConfig>? = null,
) {
  class Builder {
    private var options = ViewAnnotationOptions()
    fun annotatedFeature(geometry: com.mapbox.geojson.Geometry?) = apply { options = options.copy(annotatedFeature = geometry) }
    fun width(width: Double?) = apply { options = options.copy(width = width) }
    fun height(height: Double?) = apply { options = options.copy(height = height) }
    fun allowOverlap(allow: Boolean?) = apply { options = options.copy(allowOverlap = allow) }
    fun allowOverlapWithPuck(allow: Boolean?) = apply { options = options.copy(allowOverlapWithPuck = allow) }
    fun variableAnchors(anchors: List<ViewAnnotationAnchorConfig>?) = apply { options = options.copy(variableAnchors = anchors) }
    fun build(): ViewAnnotationOptions = options
  }
}

/** Web Mercator with 512-px tiles: world pixels at a zoom. */
internal object Mercator {
  const val TILE_SIZE = 512.0
  const val MAX_LATITUDE = 85.051128779806
  fun worldSize(zoom: Double) = TILE_SIZE * 2.0.pow(zoom)
  fun x(lng: Double, zoom: Double) = (lng + 180.0) / 360.0 * worldSize(zoom)
  fun y(lat: Double, zoom: Double): Double {
    val s = sin(lat.coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180.0)
    return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * worldSize(zoom)
  }
  fun lng(x: Double, zoom: Double): Double {
    var lng = x / worldSize(zoom) * 360.0 - 180.0
    while (lng > 180.0) lng -= 360.0
    while (lng < -180.0) lng += 360.0
    return lng
  }
  fun lat(y: Double, zoom: Double) = atan(kotlin.math.sinh(PI - 2 * PI * y / worldSize(zoom))) * 180.0 / PI
}

/**
 * The map of a [MapView]: its camera (center, zoom, padding, bearing, pitch; pitch is kept but not
 * drawn), the projection between coordinates and view pixels, the loaded [style] and the queries
 * on the features of the style's GeoJSON sources.
 */
class MapboxMap internal constructor(internal val mapView: MapView, styleUri: String) {
  /** The loaded style; the stand-in's style is ready at once. */
  val style: Style? = Style(styleUri)

  private var center: Point = Point.fromLngLat(0.0, 0.0)
  private var zoom = 0.0
  private var padding = EdgeInsets(0.0, 0.0, 0.0, 0.0)
  private var bearing = 0.0
  private var pitch = 0.0
  private var animator: ValueAnimator? = null
  private val loadedListeners = mutableListOf<OnMapLoadedListener>()
  private val cameraListeners = mutableListOf<(CameraState) -> Unit>()

  /** True once the map-loaded listeners have been told (after the first layout with a size). */
  var isLoaded = false
    private set

  /** The running camera animation (easeTo), if any. */
  val cameraAnimator: ValueAnimator? get() = animator?.takeIf { it.isStarted }

  val cameraState: CameraState get() = CameraState(center, padding, zoom, bearing, pitch)

  fun getStyle(callback: (Style) -> Unit) {
    style?.let(callback)
  }

  fun addOnMapLoadedListener(listener: OnMapLoadedListener) {
    loadedListeners.add(listener)
  }

  fun removeOnMapLoadedListener(listener: OnMapLoadedListener) {
    loadedListeners.remove(listener)
  }

  /** Calls [callback] with the camera after each change. */
  fun subscribeCameraChanged(callback: (CameraState) -> Unit) {
    cameraListeners.add(callback)
  }

  internal fun notifyMapLoaded() {
    if (isLoaded) return
    isLoaded = true
    loadedListeners.toList().forEach { it.onMapLoaded(MapLoadedEventData()) }
  }

  fun setCamera(options: CameraOptions) {
    options.center?.let { center = clampCenter(it) }
    options.zoom?.let { zoom = it.coerceIn(MIN_ZOOM, MAX_ZOOM) }
    options.padding?.let { padding = it }
    options.bearing?.let { bearing = it }
    options.pitch?.let { pitch = it.coerceIn(0.0, 85.0) }
    cameraListeners.toList().forEach { it(cameraState) }
  }

  fun pixelForCoordinate(point: Point): ScreenCoordinate = project(point, cameraState)

  fun coordinateForPixel(pixel: ScreenCoordinate): Point = unproject(pixel, cameraState)

  /** The camera (center, zoom; the given padding) that fits [bounds] in the view inside [padding]. */
  fun cameraForCoordinateBounds(bounds: CoordinateBounds, padding: EdgeInsets? = null): CameraOptions {
    val pad = padding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
    val x1 = Mercator.x(bounds.southwest.longitude(), 0.0)
    var x2 = Mercator.x(bounds.northeast.longitude(), 0.0)
    if (x2 < x1) x2 += Mercator.TILE_SIZE
    val y1 = Mercator.y(bounds.northeast.latitude(), 0.0)
    val y2 = Mercator.y(bounds.southwest.latitude(), 0.0)
    val availableWidth = mapView.width - pad.left - pad.right
    val availableHeight = mapView.height - pad.top - pad.bottom
    val scale = min(availableWidth / max(x2 - x1, 1e-9), availableHeight / max(y2 - y1, 1e-9))
    val fitZoom = if (availableWidth <= 0 || availableHeight <= 0) MIN_ZOOM else log2(scale).coerceIn(MIN_ZOOM, MAX_ZOOM)
    val fitCenter = Point.fromLngLat(Mercator.lng((x1 + x2) / 2, 0.0), Mercator.lat((y1 + y2) / 2, 0.0))
    return CameraOptions(fitCenter, pad, null, fitZoom, 0.0, 0.0)
  }

  /** The coordinates the whole view shows with [camera] (its null fields taken from the map's camera). */
  fun coordinateBoundsForCamera(camera: CameraOptions): CoordinateBounds {
    val state = merge(cameraState, camera)
    val w = mapView.width.toDouble()
    val h = mapView.height.toDouble()
    val corners = listOf(ScreenCoordinate(0.0, 0.0), ScreenCoordinate(w, 0.0), ScreenCoordinate(0.0, h), ScreenCoordinate(w, h))
      .map { unproject(it, state, wrap = false) }
    return CoordinateBounds(
      Point.fromLngLat(corners.minOf { it.longitude() }, corners.minOf { it.latitude() }),
      Point.fromLngLat(corners.maxOf { it.longitude() }, corners.maxOf { it.latitude() }),
    )
  }

  /**
   * The point features of the queried layers' GeoJSON sources that pass each layer's filter and
   * lie within [QUERY_RADIUS_PX] of the queried pixel, nearest first (the upper layer first on a
   * tie). A layer the style lacks gives an error.
   */
  fun queryRenderedFeatures(
    geometry: RenderedQueryGeometry,
    options: RenderedQueryOptions,
    callback: (Expected<String, List<QueriedRenderedFeature>>) -> Unit,
  ) {
    callback(queryRenderedFeatures(geometry, options))
  }

  fun queryRenderedFeatures(geometry: RenderedQueryGeometry, options: RenderedQueryOptions): Expected<String, List<QueriedRenderedFeature>> {
    val style = style ?: return Expected.error("No style loaded")
    val ids = options.layerIds
    ids.firstOrNull { !style.styleLayerExists(it) }?.let { return Expected.error("Layer '$it' is not in the style") }
    val layers = style.styleLayers.filter { it in ids }.reversed().mapNotNull { style.getLayer(it) }
    val tap = geometry.screenCoordinate
    val hits = mutableListOf<Triple<Double, Int, QueriedRenderedFeature>>()
    layers.forEachIndexed { order, layer ->
      val sourceId = layer.sourceId ?: return@forEachIndexed
      val source = style.getSource(sourceId) ?: return@forEachIndexed
      for (feature in source.renderedFeatures(zoom)) {
        val point = feature.geometry() as? Point ?: continue
        val properties = feature.properties() ?: JsonObject()
        if (!passes(layer.properties["filter"], properties)) continue
        val pixel = pixelForCoordinate(point)
        val distance = hypot(pixel.x - tap.x, pixel.y - tap.y)
        if (distance <= QUERY_RADIUS_PX) {
          hits.add(Triple(distance, order, QueriedRenderedFeature(QueriedFeature(feature, sourceId))))
        }
      }
    }
    return Expected.value(hits.sortedWith(compareBy({ it.first }, { it.second })).map { it.third })
  }

  /** The zoom at which the cluster [feature] of the GeoJSON source [sourceId] splits apart. */
  fun getGeoJsonClusterExpansionZoom(
    sourceId: String,
    feature: Feature,
    callback: (Expected<String, FeatureExtensionValue>) -> Unit,
  ) {
    val source = style?.getSource(sourceId)
    val clusterId = feature.properties()?.get("cluster_id")?.takeIf { it.isJsonPrimitive }?.asLong
    val result: Expected<String, FeatureExtensionValue> = when {
      source == null -> Expected.error("Source '$sourceId' is not in the style")
      clusterId == null -> Expected.error("The feature is not a cluster")
      else -> source.clusterExpansionZoom(clusterId)?.let { Expected.value(FeatureExtensionValue(it)) }
        ?: Expected.error("No cluster $clusterId in source '$sourceId'")
    }
    callback(result)
  }

  private fun passes(filter: Any?, properties: JsonObject): Boolean =
    filter == null || ExpressionEvaluator.truthy(ExpressionEvaluator.evaluate(filter, properties, zoom))

  /** Moves the camera to [target] over [duration] ms; the listener hears start, cancel and (unless cancelled) end. */
  internal fun ease(target: CameraOptions, duration: Long, interpolator: TimeInterpolator?, listener: Animator.AnimatorListener?) {
    cancelCameraAnimation()
    val from = cameraState
    val to = merge(from, target)
    val fromX = Mercator.x(from.center.longitude(), 0.0)
    val fromY = Mercator.y(from.center.latitude(), 0.0)
    var toX = Mercator.x(to.center.longitude(), 0.0)
    val toY = Mercator.y(to.center.latitude(), 0.0)
    if (toX - fromX > Mercator.TILE_SIZE / 2) toX -= Mercator.TILE_SIZE else if (fromX - toX > Mercator.TILE_SIZE / 2) toX += Mercator.TILE_SIZE
    var toBearing = to.bearing
    while (toBearing - from.bearing > 180) toBearing -= 360
    while (from.bearing - toBearing > 180) toBearing += 360
    fun lerp(a: Double, b: Double, f: Double) = a + (b - a) * f
    animator = ValueAnimator.ofFloat(0f, 1f).apply {
      this.duration = duration
      interpolator?.let { this.interpolator = it }
      var cancelled = false
      addUpdateListener {
        val f = (it.animatedValue as Float).toDouble()
        setCamera(
          CameraOptions(
            Point.fromLngLat(Mercator.lng(lerp(fromX, toX, f), 0.0), Mercator.lat(lerp(fromY, toY, f), 0.0)),
            EdgeInsets(
              lerp(from.padding.top, to.padding.top, f), lerp(from.padding.left, to.padding.left, f),
              lerp(from.padding.bottom, to.padding.bottom, f), lerp(from.padding.right, to.padding.right, f),
            ),
            null, lerp(from.zoom, to.zoom, f), lerp(from.bearing, toBearing, f), lerp(from.pitch, to.pitch, f),
          )
        )
      }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) { listener?.onAnimationStart(animation) }
        override fun onAnimationCancel(animation: Animator) { cancelled = true; listener?.onAnimationCancel(animation) }
        override fun onAnimationEnd(animation: Animator) {
          if (cancelled) return
          setCamera(to.toCameraOptions())
          listener?.onAnimationEnd(animation)
        }
      })
      start()
    }
  }

  /** Stops a running easeTo where it is (its listener hears cancel, not end). */
  fun cancelCameraAnimation() {
    animator?.takeIf { it.isStarted }?.cancel()
    animator = null
  }

  /** Pans the camera by a drag of ([dx], [dy]) view pixels (content follows the finger). */
  internal fun panBy(dx: Double, dy: Double) {
    val b = bearing * PI / 180
    val worldDx = dx * cos(b) - dy * sin(b)
    val worldDy = dx * sin(b) + dy * cos(b)
    val x = Mercator.x(center.longitude(), zoom) - worldDx
    val y = Mercator.y(center.latitude(), zoom) - worldDy
    setCamera(CameraOptions(center = Point.fromLngLat(Mercator.lng(x, zoom), Mercator.lat(y, zoom))))
  }

  private fun merge(state: CameraState, options: CameraOptions) = CameraState(
    options.center?.let { clampCenter(it) } ?: state.center,
    options.padding ?: state.padding,
    options.zoom?.coerceIn(MIN_ZOOM, MAX_ZOOM) ?: state.zoom,
    options.bearing ?: state.bearing,
    options.pitch ?: state.pitch,
  )

  private fun clampCenter(point: Point) =
    Point.fromLngLat(point.longitude(), point.latitude().coerceIn(-Mercator.MAX_LATITUDE, Mercator.MAX_LATITUDE))

  /** The view pixel the camera's center sits at: the middle of the view inside the padding. */
  private fun anchorOf(state: CameraState) = ScreenCoordinate(
    state.padding.left + (mapView.width - state.padding.left - state.padding.right) / 2.0,
    state.padding.top + (mapView.height - state.padding.top - state.padding.bottom) / 2.0,
  )

  private fun project(point: Point, state: CameraState): ScreenCoordinate {
    val size = Mercator.worldSize(state.zoom)
    var dx = Mercator.x(point.longitude(), state.zoom) - Mercator.x(state.center.longitude(), state.zoom)
    if (dx > size / 2) dx -= size else if (dx < -size / 2) dx += size
    val dy = Mercator.y(point.latitude(), state.zoom) - Mercator.y(state.center.latitude(), state.zoom)
    val b = state.bearing * PI / 180
    val anchor = anchorOf(state)
    return ScreenCoordinate(anchor.x + dx * cos(b) + dy * sin(b), anchor.y - dx * sin(b) + dy * cos(b))
  }

  private fun unproject(pixel: ScreenCoordinate, state: CameraState, wrap: Boolean = true): Point {
    val anchor = anchorOf(state)
    val sx = pixel.x - anchor.x
    val sy = pixel.y - anchor.y
    val b = state.bearing * PI / 180
    val x = Mercator.x(state.center.longitude(), state.zoom) + sx * cos(b) - sy * sin(b)
    val y = Mercator.y(state.center.latitude(), state.zoom) + sx * sin(b) + sy * cos(b)
    val lng = if (wrap) Mercator.lng(x, state.zoom) else x / Mercator.worldSize(state.zoom) * 360.0 - 180.0
    return Point.fromLngLat(lng, Mercator.lat(y, state.zoom))
  }

  companion object {
    const val MIN_ZOOM = 0.0
    const val MAX_ZOOM = 22.0
    /** How far (view pixels) from a queried pixel a point feature still counts as hit. */
    const val QUERY_RADIUS_PX = 20.0
  }
}
