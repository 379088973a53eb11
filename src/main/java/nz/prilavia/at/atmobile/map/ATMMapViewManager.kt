package nz.prilavia.at.atmobile.map

import android.util.Log
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.mapbox.maps.MapInitOptions
import nz.prilavia.at.atmobile.extensions.toCamera
import nz.prilavia.at.atmobile.extensions.toCameraRegion
import nz.prilavia.at.atmobile.extensions.toPointGeometry
import nz.prilavia.at.atmobile.extensions.toScreenCoordinate
import nz.prilavia.at.atmobile.map.events.AbstractEventEmitter

/**
 * This is the Mapbox version of the map view
 * implementation. It allows for configuring the initial start
 * camera and passes specific events from Mapbox into the RN eco system.
 */
class ATMMapViewManager(val reactContext: ReactApplicationContext) : AbstractEventEmitter<ATMMapView>(reactContext, LOG_TAG) {

    /**
     * Every instance uses a texture view and the same style. The manager passes itself so the view
     * can emit its events through it.
     */
    override fun createViewInstance(context: ThemedReactContext): ATMMapView {
        Log.d(LOG_TAG, "Creating a new view instance")
        // we just create a map with the context specified, a texture view and the app style
        return ATMMapView(context, MapInitOptions(
            context = context,
            textureView = true,
            styleUri = "mapbox://styles/example-account/YOUR_STYLE_ID"
        ), this)
    }

    /**
     * The map is destroyed before the base class drops the view. Skipping this leaves the Mapbox
     * map alive after React Native discards the view.
     */
    override fun onDropViewInstance(mapView: ATMMapView) {
        Log.d(LOG_TAG, "Dropping a view instance")
        // ensure to destroy the map correctly
        mapView.onDestroyMapView()
        // complete the dropping of the view instance
        super.onDropViewInstance(mapView)
    }

    /**
     * Children are kept as map features. Count, lookup and both removals go through the same
     * feature list, so these overrides must stay consistent with each other.
     */
    override fun addView(mapView: ATMMapView, childView: View, childPosition: Int) {
        Log.d(LOG_TAG, "Adding a view of type ${childView.javaClass.simpleName} at position $childPosition")
        // ensure we add the feature
        mapView.addFeature(childView, childPosition)
    }

    override fun getChildCount(mapView: ATMMapView): Int {
        Log.d(LOG_TAG, "Getting the view count")
        // get the feature count
        return mapView.getFeatureCount()
    }

    override fun getChildAt(mapView: ATMMapView, childPosition: Int): View? {
        Log.d(LOG_TAG, "Getting a view at position $childPosition")
        // get the view at the index required
        return mapView.getFeatureAt(childPosition)
    }

    /**
     * Both parameters are nullable here, and a null map makes removal a no-op.
     */
    override fun removeView(mapView: ATMMapView?, childView: View?) {
        Log.d(LOG_TAG, "Removing a view of type ${childView?.javaClass?.simpleName}")
        // we need to remove the feature view from this map
        mapView?.removeFeature(childView)
    }

    override fun removeViewAt(mapView: ATMMapView?, childPosition: Int) {
        Log.d(LOG_TAG, "Removing a view at position $childPosition")
        // we need to remove the view at this specific index!
        mapView?.removeFeatureAt(childPosition)
    }

    /**
     * Zoom is read with getDouble without a hasKey check, unlike toCamera, so the source is
     * expected to always carry it.
     */
    @ReactProp(name = "initialCamera")
    fun setInitialCamera(view: ATMMapView, source: ReadableMap) {
        Log.d(LOG_TAG, "Setting the initial camera")
        // pull the center information from the source
        val center = source.getMap("center")?.toPointGeometry()
        // confirm the zoom level for this set
        val zoom = source.getDouble("zoom")
        // we need to confirm the center of the map was specified
        if (center == null) {
            // An invalid center is logged and reported, but the prop is otherwise ignored. The map
            // then gets no initial camera from this prop.
            Log.w(LOG_TAG, "Invalid initial camera provided: $source")
            Firebase.crashlytics.log("Invalid initial camera provided to the map: $source")
            Firebase.crashlytics.recordException(Exception("Invalid initial camera provided"))
        } else {
            // let's ensure we trigger the map configuration specifically for this
            // location and zoom level
            view.setInitialCamera(center, zoom)
        }
    }

    /**
     * Padding is scaled by screen density. A region missing either bounds corner is skipped with
     * only a warning.
     */
    @ReactProp(name = "initialCameraRegion")
    fun setInitialCameraRegion(view: ATMMapView, source: ReadableMap) {
        Log.d(LOG_TAG, "Setting the initial region")
        // pull the region information from the source
        val region = source.toCameraRegion(view.resources.displayMetrics.density)
        // we need to confirm the region of the map was specified
        if (region != null) {
            // we have the region then set that view
            view.setInitialCameraRegion(region)
        } else {
            Log.w(LOG_TAG, "Unable to set initial camera region")
        }
    }

    @ReactProp(name = "showsUserLocation")
    fun setShowsUserLocation(view: ATMMapView, source: Boolean){
        Log.d(LOG_TAG, "Setting the shows user location to $source")
        // now set the shows user location flag
        view.setShowsUserLocation(source)
    }

    /**
     * Keys are the event names the view emits, and values are the JavaScript props that receive
     * them. Renaming either side breaks the callback.
     */
    override fun customEvents(): Map<String, String> {
        // we are exposing the custom events that will come from the map
        return mapOf(
            "map.layout.change" to "onLayoutChange",
            "map.loaded" to "onLoaded",
            "map.coordinate" to "onMapCoordinate",
            "map.move.start.change" to "onMoveStart",
            "map.move.end.change" to "onMoveEnd",
            "map.screen.coordinate" to "onScreenCoordinate",
            "map.user.location.change" to "onUserLocationChange"
        )
    }

    /**
     * Every command expects a map as its first argument and an optional second argument holding a
     * command id or options. If the first argument is missing or fails to convert, the command
     * does nothing and no reply is sent. Density converts JavaScript points to pixels. Unknown
     * command names are ignored.
     */
    override fun receiveCommand(mapView: ATMMapView, commandName: String?, args: ReadableArray?) {
        // we always read the screen scale factor for map operations
        val scale = mapView.resources.displayMetrics.density
        // we confirm the command being send over
        when (commandName) {
            "getMapCoordinate" -> {
                // convert the first argument of the command
                args?.getMap(0)?.toScreenCoordinate(scale)?.let { point ->
                    // we need to get the command id present within the second parameter of
                    // these arguments
                    val commandId = if (args.size() > 1) { args.getString(1) } else { null }
                    // now allow the API to return the true map coordinate
                    mapView.getMapCoordinate(point, commandId)
                }
            }
            "animateToCamera" -> {
                // convert the first argument of the command
                args?.getMap(0)?.toCamera(scale)?.let { camera ->
                    // we need to get the options present within the second parameter of
                    // these arguments
                    val options = if (args.size() > 1) { args.getMap(1) } else { null }
                    // now animate to the specific camera
                    mapView.animateToCamera(
                        camera,
                        if (options != null && options.hasKey("commandId")) { options.getString("commandId") } else { null },
                        if (options != null && options.hasKey("duration")) { options.getInt("duration") } else { null }
                    )
                }
            }
            "animateToCameraRegion" -> {
                // convert the first argument of the command
                args?.getMap(0)?.toCameraRegion(scale)?.let { region ->
                    // we need to get the options present within the second parameter of
                    // these arguments
                    val options = if (args.size() > 1) { args.getMap(1) } else { null }
                    // now animate to the specific camera region
                    mapView.animateToCameraRegion(
                        region,
                        if (options != null && options.hasKey("commandId")) { options.getString("commandId") } else { null },
                        if (options != null && options.hasKey("duration")) { options.getInt("duration") } else { null }
                    )
                }
            }
            "getScreenCoordinate" -> {
                // convert the first argument of the command
                args?.getMap(0)?.toPointGeometry()?.let { point ->
                    // we need to get the command id present within the second parameter of
                    // these arguments
                    val commandId = if (args.size() > 1) { args.getString(1) } else { null }
                    // now allow the API to return the true screen coordinate
                    mapView.getScreenCoordinate(point, commandId)
                }
            }
        }
    }

    /**
     * This name must match the component name the JavaScript side requires.
     */
    override fun getName(): String {
        return REACT_CLASS
    }

    companion object {
        internal const val REACT_CLASS = "ATMMapView"
        internal const val LOG_TAG = "ATMMapViewManager"
    }

}
