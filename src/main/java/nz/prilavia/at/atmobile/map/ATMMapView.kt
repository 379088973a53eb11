/*
 * Hosts a Mapbox map inside a React Native view and keeps a list of child map features that are
 * added to, removed from and clicked through this view. The view registers itself as the listener
 * for map load, layout, pan, click and user-location indicator events, and reports each to the
 * JavaScript side through mManager.sendEvent, tagged with the view id. Camera commands can carry a
 * commandId, which is echoed back in the move start/end events so the caller can match replies to
 * requests. A view-tree lifecycle owner is created on first attach and then driven by attach,
 * detach and onDestroyMapView.
 */
package nz.prilavia.at.atmobile.map

import android.animation.Animator
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.facebook.react.uimanager.ThemedReactContext
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.observable.eventdata.MapLoadedEventData
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.delegates.listeners.OnMapLoadedListener
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.gestures.removeOnMapClickListener
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.createDefault2DPuck
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.scalebar.scalebar
import com.mapbox.maps.toCameraOptions
import com.mapbox.turf.TurfMeasurement
import nz.prilavia.at.atmobile.map.components.ATMFillArea
import nz.prilavia.at.atmobile.map.components.ATMJourneyMarkers
import nz.prilavia.at.atmobile.map.components.ATMPinMarkers
import nz.prilavia.at.atmobile.map.components.ATMPointAnnotation
import nz.prilavia.at.atmobile.map.components.ATMPolyline
import nz.prilavia.at.atmobile.map.components.ATMRouteLabels
import nz.prilavia.at.atmobile.map.components.ATMStopCircles
import nz.prilavia.at.atmobile.map.components.ATMStopMarkers
import nz.prilavia.at.atmobile.map.components.ATMTopupLocations
import nz.prilavia.at.atmobile.map.components.ATMViewAnnotation
import nz.prilavia.at.atmobile.map.components.ATMViewAnnotationManager
import nz.prilavia.at.atmobile.map.components.images.ATMImages
import nz.prilavia.at.atmobile.map.constants.MapConstants
import nz.prilavia.at.atmobile.map.events.MapCoordinateEvent
import nz.prilavia.at.atmobile.map.events.MapLayoutChangeEvent
import nz.prilavia.at.atmobile.map.events.MapLoadedEvent
import nz.prilavia.at.atmobile.map.events.MapMoveEndEvent
import nz.prilavia.at.atmobile.map.events.MapMoveStartEvent
import nz.prilavia.at.atmobile.map.events.MapUserLocationChangeEvent
import nz.prilavia.at.atmobile.map.events.ScreenCoordinateEvent
import nz.prilavia.at.atmobile.map.types.CameraRegion

class ATMMapView(
  context: ThemedReactContext,
  mapInitOptions: MapInitOptions,
  private val mManager: ATMMapViewManager
) : MapView(
  context, mapInitOptions
), OnMapLoadedListener, View.OnLayoutChangeListener, OnMoveListener, OnMapClickListener,
  OnIndicatorPositionChangedListener {
  /**
   * Created lazily on the first onAttachedToWindow and reused on later attaches.
   */
  private var lifecycleOwner: ATMMapViewLifecycleOwner? = null
  /**
   * mInitialCamera and mInitialCameraRegion are each set at most once; when the map loads, the
   * camera wins over the region.
   */
  private var mInitialCamera: CameraOptions? = null
  private var mInitialCameraRegion: CameraRegion? = null
  private var mOffscreenAnnotationViewContainer: ViewGroup? = null
  private var mShowsUserLocation = false
  /**
   * Last location that was reported, not the last one seen; the threshold check compares against
   * this value.
   */
  private var mUserLocation: Point? = null
  /**
   * Ordered like the React children: addFeature inserts at the child index, and the index getters
   * read it back by position.
   */
  private val features = mutableListOf<View>()
  private var isListeningLocation = false

  /**
   * Any exception here is logged, recorded in Crashlytics wrapped with a message, and rethrown so
   * construction fails.
   */
  init {
    try {
      gestures.pitchEnabled = false
      gestures.rotateEnabled = false
      scalebar.enabled = false
      attribution.setCustomAttributionDialogManager(CustomAttributionDialog(context))
      // mShowsUserLocation is still false at this point, so the puck starts hidden until
      // setShowsUserLocation(true) turns it on.
      location.enabled = mShowsUserLocation
      location.apply {
        locationPuck = createDefault2DPuck(true)
        puckBearing = PuckBearing.HEADING
        puckBearingEnabled = true
        pulsingEnabled = true
        showAccuracyRing = true
      }
      addOnLayoutChangeListener(this@ATMMapView)
      if (mShowsUserLocation) {
        location.apply { addOnIndicatorPositionChangedListener(this@ATMMapView) }
        isListeningLocation = true
      }
      gestures.addOnMoveListener(this@ATMMapView)
      getMapboxMap().addOnMapClickListener(this@ATMMapView)
      getMapboxMap().addOnMapLoadedListener(this@ATMMapView)
      ATMViewAnnotationManager.viewAnnotationContainerSizeFixer(this@ATMMapView, viewAnnotationManager)
    } catch (exception: Exception) {
      Log.e(LOG_TAG, "Failed to initialize MapView", exception)
      Firebase.crashlytics.recordException(Exception("Failed to initialize MapView", exception))
      throw exception
    }
  }

  companion object {
    const val LOG_TAG = "ATMMapView"
  }

  /**
   * Removes every tracked feature from the map, sends ON_DESTROY to the lifecycle owner if one
   * exists, and unregisters every listener that this class adds.
   */
  fun onDestroyMapView() {
    // reversed() iterates a copy, so removeFeature can shrink features during the loop.
    features.reversed().forEach { feature -> removeFeature(feature) }
    lifecycleOwner?.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    removeOnLayoutChangeListener(this)
    location.apply { removeOnIndicatorPositionChangedListener(this@ATMMapView) }
    gestures.apply { removeOnMoveListener(this@ATMMapView) }
    getMapboxMap().removeOnMapClickListener(this@ATMMapView)
    getMapboxMap().removeOnMapLoadedListener(this@ATMMapView)
  }

  /**
   * Only the listed component types are added to the map and tracked; any other view, or null, is
   * silently ignored. An index past the list size makes MutableList.add throw
   * IndexOutOfBoundsException after the feature is already on the map.
   */
  fun addFeature(child: View?, childPosition: Int) {
    Log.d(LOG_TAG, "Adding a feature of type ${child?.javaClass?.simpleName}")
    when (child) {
      is ATMFillArea -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }

      is ATMPinMarkers -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }

      is ATMJourneyMarkers -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }

      is ATMPointAnnotation -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }

      is ATMPolyline -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }

      is ATMStopCircles -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }

      is ATMStopMarkers -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }

      is ATMRouteLabels -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }

      is ATMViewAnnotation -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }

      is ATMImages -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }

      is ATMTopupLocations -> {
        child.addToMap(this)
        features.add(childPosition, child)
      }
    }
  }

  /**
   * The feature is taken off the map before it leaves the list; untracked or null views fall
   * through without effect.
   */
  fun removeFeature(child: View?) {
    Log.d(LOG_TAG, "Removing a feature of type ${child?.javaClass?.simpleName}")
    when (child) {
      is ATMFillArea -> {
        child.removeFromMap()
        features.remove(child)
      }

      is ATMPinMarkers -> {
        child.removeFromMap()
        features.remove(child)
      }

      is ATMJourneyMarkers -> {
        child.removeFromMap()
        features.remove(child)
      }

      is ATMPointAnnotation -> {
        child.removeFromMap()
        features.remove(child)
      }

      is ATMPolyline -> {
        child.removeFromMap()
        features.remove(child)
      }

      is ATMRouteLabels -> {
        child.removeFromMap()
        features.remove(child)
      }

      is ATMStopCircles -> {
        child.removeFromMap()
        features.remove(child)
      }

      is ATMStopMarkers -> {
        child.removeFromMap()
        features.remove(child)
      }

      is ATMViewAnnotation -> {
        child.removeFromMap()
        features.remove(child)
      }

      is ATMImages -> {
        child.removeFromMap()
        features.remove(child)
      }

      is ATMTopupLocations -> {
        child.removeFromMap()
        features.remove(child)
      }
    }
  }

  fun getFeatureCount(): Int {
    Log.d(LOG_TAG, "Getting the feature count: ${features.size}")
    return features.size
  }

  fun getFeatureAt(childPosition: Int): View? {
    Log.d(LOG_TAG, "Getting a feature at position $childPosition")
    return features.getOrNull(childPosition)
  }

  /**
   * An out-of-range index is a no-op because getOrNull yields null.
   */
  fun removeFeatureAt(childPosition: Int) {
    Log.d(LOG_TAG, "Removing a feature at position $childPosition")
    features.getOrNull(childPosition)?.let { child ->
      removeFeature(child)
    }
  }

  /**
   * Builds a 0 by 0 FrameLayout on first call, pushes it 10000 px off every edge with negative
   * margins, and adds it once as a child of this map; later calls return that same container.
   */
  fun offscreenAnnotationViewContainer(): ViewGroup? {
    if (mOffscreenAnnotationViewContainer == null) {
      mOffscreenAnnotationViewContainer = FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(0, 0).apply {
          setMargins(-10000, -10000, -10000, -10000)
        }
      }.also {
        addView(it)
      }
    }
    return mOffscreenAnnotationViewContainer
  }

  /**
   * The first attach creates the owner, whose registry starts in STARTED, and installs it on the
   * view tree. Later attaches send ON_RESUME instead, pairing with the ON_PAUSE sent on detach.
   */
  override fun onAttachedToWindow() {
    Log.d(LOG_TAG, "Map attached to window")
    val owner = lifecycleOwner
    if (owner == null) {
      lifecycleOwner = object : ATMMapViewLifecycleOwner {
        // The registry is bound to the anonymous owner itself, so getLifecycle returns the state
        // this object drives.
        private val lifecycleRegistry = LifecycleRegistry(this).apply {
          currentState = Lifecycle.State.STARTED
        }

        override fun handleLifecycleEvent(event: Lifecycle.Event) {
          Log.d(LOG_TAG, "Propagating map lifecycle event > ${event.name}")
          lifecycleRegistry.handleLifecycleEvent(event)
        }

        override fun getLifecycle(): Lifecycle {
          Log.d(LOG_TAG, "Map lifecycle state is ${lifecycleRegistry.currentState.name}")
          return lifecycleRegistry
        }
      }.also { newOwner ->
        ViewTreeLifecycleOwner.set(this, newOwner)
      }
    } else {
      owner.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }
    super.onAttachedToWindow()
  }

  override fun onDetachedFromWindow() {
    Log.d(LOG_TAG, "Map detached from window")
    lifecycleOwner?.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    super.onDetachedFromWindow()
  }

  /**
   * Eases to the initial camera, or failing that the initial region with its padding, over the
   * default duration, then reports the loaded camera state and bounds. If neither was set, only
   * the event is sent.
   */
  override fun onMapLoaded(eventData: MapLoadedEventData) {
    Log.d(LOG_TAG, "Map loaded")
    try {
      when {
        mInitialCamera != null -> {
          getMapboxMap().easeTo(mInitialCamera!!, MapAnimationOptions.mapAnimationOptions { duration(MapConstants.DEFAULT_ANIMATION_DURATION_MILLISECONDS) })
        }

        mInitialCameraRegion != null -> {
          getMapboxMap().easeTo(getCameraOptions(mInitialCameraRegion!!), MapAnimationOptions.mapAnimationOptions { duration(MapConstants.DEFAULT_ANIMATION_DURATION_MILLISECONDS) })
        }
      }
      sendMapLoadedEvent()
    } catch (exception: Exception) {
      Log.e(LOG_TAG, "Map loading failed", exception)
      Firebase.crashlytics.recordException(Exception("Failed to load the map", exception))
      throw exception
    }
  }

  /**
   * Reports the new edges with the display density, then sends a move-end with no commandId,
   * because a resize changes the visible bounds without any gesture.
   */
  override fun onLayoutChange(
    v: View,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    oldLeft: Int,
    oldTop: Int,
    oldRight: Int,
    oldBottom: Int
  ) {
    Log.d(LOG_TAG, "Map layout changed")
    val density = context.resources.displayMetrics.density
    mManager.sendEvent(v.id, MapLayoutChangeEvent(left, top, right, bottom, density))
    // Null commandId marks the move as not caused by a camera command.
    sendMapMoveEndEvent(null)
  }

  override fun onMoveBegin(detector: MoveGestureDetector) {
    Log.d(LOG_TAG, "Map moving started")
    sendMapMoveStartEvent(null)
  }

  override fun onMove(detector: MoveGestureDetector): Boolean {
    // Returning false leaves the map's own panning to handle the gesture; this listener only
    // reports its start and end.
    return false
  }

  override fun onMoveEnd(detector: MoveGestureDetector) {
    Log.d(LOG_TAG, "Map moving ended")
    sendMapMoveEndEvent(null)
  }

  /**
   * Forwards the tapped coordinate to each tracked feature of the four clickable types, in list
   * order, and returns true to mark the click as handled.
   */
  override fun onMapClick(point: Point): Boolean {
    Log.d(LOG_TAG, "Clicked on a point: ${point.toJson()}")
    features.forEach { view ->
      when (view) {
        is ATMStopCircles -> view.onMapClick(point)

        is ATMStopMarkers -> view.onMapClick(point)

        is ATMPinMarkers -> view.onMapClick(point)

        is ATMTopupLocations -> view.onMapClick(point)
      }
    }
    return true
  }

  /**
   * Example: if the threshold is T and fixes arrive 0.6T apart, the first fix is sent because
   * nothing was reported yet. The second, at 0.6T, is dropped, and the third, at 1.2T from the
   * reported point, is sent.
   */
  override fun onIndicatorPositionChanged(point: Point) {
    if (isLocationChangeOverThreshold(mUserLocation, point)) {
      mUserLocation = point
      mManager.sendEvent(id, MapUserLocationChangeEvent(point))
    }
  }

  /**
   * The result goes back as an event, not a return value, carrying commandId so the caller can
   * pair it with its request. The density is passed with the pixel coordinate.
   */
  fun getScreenCoordinate(point: Point, commandId: String?) {
    Log.d(LOG_TAG, "Getting screen coordinates for $point")
    val screenCoordinate = getMapboxMap().pixelForCoordinate(point)
    val density = context.resources.displayMetrics.density
    mManager.sendEvent(id, ScreenCoordinateEvent(screenCoordinate, commandId, density))
  }

  fun getMapCoordinate(screenCoordinate: ScreenCoordinate, commandId: String?) {
    Log.d(LOG_TAG, "Getting map coordinates for $screenCoordinate")
    val mapCoordinate = getMapboxMap().coordinateForPixel(screenCoordinate)
    mManager.sendEvent(id, MapCoordinateEvent(mapCoordinate, commandId))
  }

  /**
   * Ignored with a warning if already set; otherwise the camera is applied at once without
   * animation and kept so onMapLoaded can ease to it again.
   */
  fun setInitialCamera(center: Point, zoom: Double?) {
    Log.d(LOG_TAG, "Setting the initial camera")
    if (mInitialCamera != null) {
      Log.w(LOG_TAG, "Failed attempt to modify the map's initial camera")
    } else {
      try {
        mInitialCamera = CameraOptions.Builder().center(center).zoom(zoom).build()
        mInitialCamera?.let { camera ->
          getMapboxMap().setCamera(camera)
        }
      } catch (exception: Exception) {
        Log.e(LOG_TAG, "Impossible to set the initial camera", exception)
        Firebase.crashlytics.recordException(Exception("Impossible to set the initial camera", exception))
        throw exception
      }
    }
  }

  fun setInitialCameraRegion(initialCameraRegion: CameraRegion) {
    Log.d(LOG_TAG, "Setting the initial camera region")
    // run is inline, so these returns leave setInitialCameraRegion itself, not just the block.
    run {
      if (mInitialCameraRegion != null) {
        Log.w(LOG_TAG, "Failed attempt to modify the map's initial camera region because it was already set")
        return
      }
      if (mInitialCamera != null) {
        Log.e(LOG_TAG, "Failed to set the initial region, initial camera was also set")
        return
      }
    }
    try {
      mInitialCameraRegion = initialCameraRegion
      // Applied at once without the region's padding; onMapLoaded later eases to the padded camera
      // if padding was given.
      getMapboxMap().setCamera(getMapboxMap().cameraForCoordinateBounds(initialCameraRegion.coordinateBounds))
    } catch (exception: Exception) {
      Log.e(LOG_TAG, "Failed to set the initial camera region", exception)
      Firebase.crashlytics.recordException(Exception("Failed to set the initial camera region", exception))
      throw exception
    }
  }

  /**
   * Zeroes padding, bearing and pitch so earlier camera changes do not carry into the next
   * animation. Null center, anchor and zoom are left out of the update, so those keep their
   * current values.
   */
  private fun resetCameraState() {
    Log.d(LOG_TAG, "Resetting camera state")
    getMapboxMap().setCamera(CameraOptions.Builder().center(null).padding(EdgeInsets(0.0, 0.0, 0.0, 0.0)).anchor(null).zoom(null).bearing(0.0).pitch(0.0).build())
  }

  /**
   * Keeps the indicator listener registered exactly when location is shown. isListeningLocation
   * prevents adding the listener twice or removing one that was never added.
   */
  fun setShowsUserLocation(showsUserLocation: Boolean) {
    try {
      Log.d(LOG_TAG, "Setting the shows user location to $showsUserLocation")
      mShowsUserLocation = showsUserLocation
      location.updateSettings { enabled = showsUserLocation }
      if (mShowsUserLocation && !isListeningLocation) {
        location.addOnIndicatorPositionChangedListener(this)
        isListeningLocation = true
      } else if (!mShowsUserLocation && isListeningLocation) {
        location.removeOnIndicatorPositionChangedListener(this)
        isListeningLocation = false
      }
    } catch (exception: Exception) {
      Log.e(LOG_TAG, "Failed to set the show user location", exception)
      Firebase.crashlytics.recordException(Exception("Failed to set the show user location", exception))
      throw exception
    }
  }

  /**
   * With a null commandId no animator listener is attached, so this animation sends no move start
   * or end events of its own.
   */
  fun animateToCamera(camera: CameraOptions, commandId: String?, duration: Int?) {
    Log.d(LOG_TAG, "Animating to camera: $camera")
    resetCameraState()
    getMapboxMap().easeTo(camera, getMapAnimationOptions(duration), getAnimationListeners(commandId))
  }

  fun animateToCameraRegion(cameraRegion: CameraRegion, commandId: String?, duration: Int?) {
    Log.d(LOG_TAG, "Animating to region: $cameraRegion")
    resetCameraState()
    getMapboxMap().easeTo(getCameraOptions(cameraRegion), getMapAnimationOptions(duration), getAnimationListeners(commandId))
  }

  // Ignores location updates closer than 10 meters to the last reported one
  private fun isLocationChangeOverThreshold(prevLocation: Point?, newLocation: Point): Boolean {
    return prevLocation == null || (TurfMeasurement.distance(prevLocation, newLocation, "meters") > MapConstants.LOCATION_CHANGE_THRESHOLD_METERS)
  }

  /**
   * Start and end events echo the commandId. A cancelled animation sends no end event, so a caller
   * waiting on that commandId hears nothing further.
   */
  private fun getAnimationListeners(commandId: String?): Animator.AnimatorListener? {
    if (commandId != null) {
      return object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
          sendMapMoveStartEvent(commandId)
        }

        override fun onAnimationEnd(animation: Animator) {
          sendMapMoveEndEvent(commandId)
        }

        override fun onAnimationCancel(animation: Animator) {
          // Do nothing
        }

        override fun onAnimationRepeat(animation: Animator) {
          // Do nothing
        }
      }
    }
    return null
  }

  /**
   * A null duration falls back to the default; the Int is widened to Long for the options builder.
   * Easing is linear rather than the map's default curve.
   */
  private fun getMapAnimationOptions(duration: Int?): MapAnimationOptions {
    return MapAnimationOptions.mapAnimationOptions {
      duration(duration?.toLong() ?: MapConstants.DEFAULT_ANIMATION_DURATION_MILLISECONDS)
      interpolator(LinearInterpolator())
    }
  }

  /**
   * Bounds are derived from the current camera state, so they describe exactly what is visible
   * when the event is built.
   */
  private fun sendMapLoadedEvent() {
    val state = getMapboxMap().cameraState
    val bounds = getMapboxMap().coordinateBoundsForCamera(state.toCameraOptions())
    mManager.sendEvent(id, MapLoadedEvent(state, bounds))
  }

  private fun sendMapMoveStartEvent(commandId: String?) {
    mManager.sendEvent(id, MapMoveStartEvent(commandId))
  }

  private fun sendMapMoveEndEvent(commandId: String?) {
    val state = getMapboxMap().cameraState
    val bounds = getMapboxMap().coordinateBoundsForCamera(state.toCameraOptions())
    mManager.sendEvent(id, MapMoveEndEvent(state, bounds, commandId))
  }

  /**
   * Without padding, the bounds are fitted using only the bounds argument.
   */
  private fun getCameraOptions(cameraRegion: CameraRegion): CameraOptions {
    val padding = cameraRegion.padding
    return if (padding != null) {
      getMapboxMap().cameraForCoordinateBounds(cameraRegion.coordinateBounds, padding)
    } else {
      getMapboxMap().cameraForCoordinateBounds(cameraRegion.coordinateBounds)
    }
  }
}
