// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: taps and drags on the map.
package com.mapbox.maps.plugin.gestures

import android.view.MotionEvent
import android.view.ViewConfiguration
import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate
import kotlin.math.hypot

fun interface OnMapClickListener {
  fun onMapClick(point: Point): Boolean
}

interface OnMoveListener {
  fun onMoveBegin(detector: MoveGestureDetector)
  /** True consumes the move: the camera does not pan for it. */
  fun onMove(detector: MoveGestureDetector): Boolean
  fun onMoveEnd(detector: MoveGestureDetector)
}

/**
 * The map's gestures. Touches reach it from [MapView.onTouchEvent]: they feed a real
 * [AndroidGesturesManager] (made without its default thresholds, whose resources the gesture
 * library's classes jar lacks; the move threshold is the touch slop), whose
 * [MoveGestureDetector] pans the camera and calls the move listeners (begin, move, end). A tap
 * (down and up, never further than the touch slop from the down point, one finger) goes as the
 * tapped coordinate to the click listeners, in the order added, until one returns true.
 */
class GesturesPlugin internal constructor(private val mapView: MapView) {
  private val clickListeners = mutableListOf<OnMapClickListener>()
  private val moveListeners = mutableListOf<OnMoveListener>()
  private val touchSlop = ViewConfiguration.get(mapView.context).scaledTouchSlop.toFloat()
  private var downX = 0f
  private var downY = 0f
  private var panX = 0f
  private var panY = 0f
  private var resetPan = false
  private var tapCandidate = false
  private var moving = false

  var pitchEnabled = true
  var rotateEnabled = true

  val gesturesManager = AndroidGesturesManager(mapView.context, false)

  init {
    gesturesManager.moveGestureDetector.moveThreshold = touchSlop
    gesturesManager.setMoveGestureListener(object : MoveGestureDetector.OnMoveGestureListener {
      override fun onMoveBegin(detector: MoveGestureDetector): Boolean {
        moving = true
        tapCandidate = false
        map.cancelCameraAnimation()
        moveListeners.toList().forEach { it.onMoveBegin(detector) }
        return true
      }

      override fun onMove(detector: MoveGestureDetector, distanceX: Float, distanceY: Float): Boolean {
        // Pans by the focal point's way since the last pan (from the down point at first), so
        // the content under the finger follows it, the touch slop included.
        val focal = detector.focalPoint
        val consumed = moveListeners.toList().any { it.onMove(detector) }
        if (!consumed && !resetPan) map.panBy((focal.x - panX).toDouble(), (focal.y - panY).toDouble())
        panX = focal.x
        panY = focal.y
        resetPan = false
        return true
      }

      override fun onMoveEnd(detector: MoveGestureDetector, velocityX: Float, velocityY: Float) {
        moving = false
        moveListeners.toList().forEach { it.onMoveEnd(detector) }
      }
    })
  }

  private val map: MapboxMap get() = mapView.mapboxMap

  fun addOnMapClickListener(listener: OnMapClickListener) {
    clickListeners.add(listener)
  }

  fun removeOnMapClickListener(listener: OnMapClickListener) {
    clickListeners.remove(listener)
  }

  fun addOnMoveListener(listener: OnMoveListener) {
    moveListeners.add(listener)
  }

  fun removeOnMoveListener(listener: OnMoveListener) {
    moveListeners.remove(listener)
  }

  internal fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.x
        downY = event.y
        panX = event.x
        panY = event.y
        resetPan = false
        tapCandidate = true
      }
      MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
        tapCandidate = false
        resetPan = true
      }
      MotionEvent.ACTION_MOVE -> if (hypot(event.x - downX, event.y - downY) > touchSlop) tapCandidate = false
    }
    gesturesManager.onTouchEvent(event)
    if (event.actionMasked == MotionEvent.ACTION_UP && tapCandidate && !moving) {
      tapCandidate = false
      onTap(ScreenCoordinate(event.x.toDouble(), event.y.toDouble()))
    }
    return true
  }

  /** Gives the coordinate at [pixel] to the click listeners, in order, until one returns true. */
  fun onTap(pixel: ScreenCoordinate): Boolean {
    val point = map.coordinateForPixel(pixel)
    return clickListeners.toList().any { it.onMapClick(point) }
  }
}

val MapPluginProviderDelegate.gestures: GesturesPlugin
  get() = getPlugin("gestures") { GesturesPlugin(this as MapView) }

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) = mapView.gestures.addOnMapClickListener(listener)

fun MapboxMap.removeOnMapClickListener(listener: OnMapClickListener) = mapView.gestures.removeOnMapClickListener(listener)
