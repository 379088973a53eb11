/*
 * Draws transit stops on a Mapbox map as three circle layers that all read one GeoJSON source, and
 * turns taps on the plain stop dots into stop click events sent through the manager. setPrefixId
 * derives the source and layer IDs, setFeatures stores the features and creates or refreshes the
 * source, and addToMap adds the source and layers only once both the IDs and the features exist.
 * Calls can arrive in either order: if addToMap runs first, setFeatures later creates the source
 * and calls addToMap again on the stored map view. The zoom-based expressions below are shared by
 * the layers, so they scale and appear together.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.uimanager.ThemedReactContext
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.style.expressions.dsl.generated.all
import com.mapbox.maps.extension.style.expressions.dsl.generated.any
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.interpolate
import com.mapbox.maps.extension.style.expressions.dsl.generated.not
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import nz.prilavia.at.atmobile.R
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.constants.MapConstants
import nz.prilavia.at.atmobile.map.events.StopClickEvent

class ATMStopCircles(context: ThemedReactContext, private val mManager: ATMStopCirclesManager) :
    ATMAbstractView(context) {
    companion object {
        private const val CIRCLES_SOURCE_ID = "stop-circles-source"
        private const val CIRCLES_LAYER_ID = "stop-circles-layer"
    }

    override val LOG_TAG = "ATMStopCircles"

    /**
     * The plain dot layer is placed directly above this road-label layer, and the other two layers
     * stack on top of it.
     */
    private val DEFAULT_ABOVE_LAYER = MapConstants.LAYERS_ROAD_LABEL_ID
    private lateinit var mSourceId: String
    private lateinit var mLayerId: String
    private lateinit var mLayerSelectedId: String
    private lateinit var mLayerSelectedDotId: String
    private var mPrefixId: String? = null
    private lateinit var mFeatureCollection: FeatureCollection
    private lateinit var mGeoJsonSource: GeoJsonSource
    /**
     * Upper zoom stop for all three interpolations; at this zoom and above, sizes stay at their
     * maximum values.
     */
    internal val MAX_ZOOM_LEVEL_FOR_INTERPOLATING_SIZE = 22.0

    /**
     * A feature passes if it has an alwaysShow property, whatever its value, since has only checks
     * that the key exists, or if the map zoom is at or above the stop zoom threshold.
     */
    private val showStopCircles = any {
        has("alwaysShow")
        gte {
            zoom()
            literal(MapConstants.MIN_ZOOM_LEVEL_FOR_STOPS)
        }
    }

    /**
     * Radius changes linearly between the two stops and is clamped outside them, so halfway
     * between the stop zoom and 22 it is the mean of the minimum and maximum sizes.
     */
    private val interpolateCircleRadius = interpolate {
        linear()
        zoom()
        stop {
            // When zoomLevel is 13, show a small dot for the stop
            literal(MapConstants.MIN_ZOOM_LEVEL_FOR_STOPS)
            literal(MapConstants.MIN_STOP_CIRCLE_SIZE)
        }
        stop {
            literal(MAX_ZOOM_LEVEL_FOR_INTERPOLATING_SIZE)
            literal(MapConstants.MAX_STOP_CIRCLE_SIZE)
        }
    }

    // Stroke width grows linearly with the zoom level, like the radius
    private val interpolateCircleStrokeWidth = interpolate {
        linear()
        zoom()
        // Worked example: at a zoom midway between the stop zoom and 22 the width is 4.0, and
        // below the first stop it stays at 3.0.
        stop {
            literal(MapConstants.MIN_ZOOM_LEVEL_FOR_STOPS)
            literal(3.0)
        }
        stop {
            literal(MAX_ZOOM_LEVEL_FOR_INTERPOLATING_SIZE)
            literal(5.0)
        }
    }

    // Selected stops get a slightly larger circle
    private val interpolateSelectedCircleRadius = interpolate {
        linear()
        zoom()
        stop {
            literal(MapConstants.MIN_ZOOM_LEVEL_FOR_STOPS)
            literal(MapConstants.MIN_SELECTED_STOP_CIRCLE_SIZE)
        }
        stop {
            literal(MAX_ZOOM_LEVEL_FOR_INTERPOLATING_SIZE)
            literal(MapConstants.MAX_SELECTED_STOP_CIRCLE_SIZE)
        }
    }

    /**
     * Selected circles appear only when the feature has a selected property and also passes the
     * same zoom or alwaysShow rule as plain dots.
     */
    private val showSelectedCircles = all {
        has("selected")
        addArgument(showStopCircles)
    }

    private fun createGeoJsonSource(): GeoJsonSource {
        // An existing source is updated in place, so the layers that reference its ID keep working
        // without being re-added; callers must have set mSourceId and mFeatureCollection before
        // this runs.
        if (::mGeoJsonSource.isInitialized) {
            Log.d(
                LOG_TAG,
                "Updating the GeoJson source for source ${mSourceId} with ${mFeatureCollection.features()?.size ?: "no"} features"
            )
            mGeoJsonSource.featureCollection(mFeatureCollection)
        } else {
            Log.d(
                LOG_TAG,
                "Creating a new GeoJson source for source ${mSourceId} with ${mFeatureCollection.features()?.size ?: "no"} features"
            )
            mGeoJsonSource = geoJsonSource(mSourceId) {
                featureCollection(mFeatureCollection)
            }
        }
        return mGeoJsonSource
    }

    private fun createDotLayer(): CircleLayer {
        // Fill is white while the stroke and draw order come from each feature's color and zIndex
        // properties, so one source can show stops in different colors.
        return CircleLayer(mLayerId, mSourceId)
            .filter(not { has("selected") })
            .filter(showStopCircles)
            .circleRadius(interpolateCircleRadius)
            .circleColor(context.resources.getColor(R.color.white, null))
            .circleSortKey(get("zIndex"))
            .circleStrokeColor(get("color"))
            .circleStrokeWidth(interpolateCircleStrokeWidth)
    }

    private fun createSelectedCircleLayer(): CircleLayer {
        return CircleLayer(mLayerSelectedId, mSourceId)
            .filter(showSelectedCircles)
            .circleRadius(interpolateSelectedCircleRadius)
            .circleColor(context.resources.getColor(R.color.white, null))
            .circleSortKey(get("zIndex"))
            .circleStrokeColor(get("color"))
            .circleStrokeWidth(interpolateCircleStrokeWidth)
    }

    /**
     * Draws a filled dot in the feature's color at the normal radius, with no stroke, so it sits
     * inside the larger white selected circle.
     */
    private fun createSelectedDotLayer(): CircleLayer {
        return CircleLayer(mLayerSelectedDotId, mSourceId)
            .filter(showSelectedCircles)
            .circleRadius(interpolateCircleRadius)
            .circleColor(get("color"))
            .circleSortKey(get("zIndex"))
    }

    fun addToMap(mapView: ATMMapView) {
        Log.d(LOG_TAG, "Adding to a map view")

        // Kept so setFeatures, onMapClick and removeFromMap can reach the map later.
        mMapView = mapView

        mapView.getMapboxMap().getStyle { style ->
            // Layers are added only here. If the prefix or the features are not set yet, nothing
            // is added to this map until setFeatures brings the features.
            if (::mSourceId.isInitialized && ::mFeatureCollection.isInitialized) {
                Log.d(LOG_TAG, "Adding source $mSourceId")
                // Add the Geo JSON data source to the mapbox style
                val geoJsonSource = if (::mGeoJsonSource.isInitialized) {
                    mGeoJsonSource
                } else {
                    createGeoJsonSource()
                }
                style.addSource(geoJsonSource)

                // Each layer is placed above the layer added on the previous line, so the stack
                // from bottom to top is plain dot, white selected circle, then colored selected
                // dot.
                style.addLayerAbove(createDotLayer(), DEFAULT_ABOVE_LAYER)
                style.addLayerAbove(createSelectedCircleLayer(), mLayerId)
                style.addLayerAbove(createSelectedDotLayer(), mLayerSelectedId)
            }

            Log.d(LOG_TAG, style.toString() + ".styleLayers()")
        }
    }

    fun removeFromMap() {
        Log.d(LOG_TAG, "Removing from a map view")
        // Layers are removed in the reverse order of adding, each one before the source it reads
        // from. Every ID is checked first because setPrefixId may never have run.
        mMapView?.getMapboxMap()?.getStyle {
            if (::mLayerSelectedDotId.isInitialized) {
                it.removeStyleLayer(mLayerSelectedDotId)
            }
            if (::mLayerSelectedId.isInitialized) {
                it.removeStyleLayer(mLayerSelectedId)
            }
            if (::mLayerId.isInitialized) {
                it.removeStyleLayer(mLayerId)
            }
            if (::mSourceId.isInitialized) {
                it.removeStyleSource(mSourceId)
            }
        }
        mMapView = null
    }

    fun setFeatures(featureCollection: FeatureCollection) {
        Log.d(LOG_TAG, "Adding ${featureCollection.features()?.size ?: "no"} features")
        mFeatureCollection = featureCollection
        if (::mSourceId.isInitialized) {
            // This must be read before createGeoJsonSource, which initializes mGeoJsonSource.
            val isNewSource = !::mGeoJsonSource.isInitialized
            // Without a prefix there is no source ID yet, so the features are only stored until
            // addToMap uses them.
            createGeoJsonSource()
            // A view already on a map gets the new source and its layers, as addToMap adds them.
            if (isNewSource) mMapView?.let { addToMap(it) }
        }
    }

    fun setPrefixId(prefixId: String) {
        Log.d(LOG_TAG, "Setting prefixId to $prefixId")
        mPrefixId = prefixId
        // For example, the prefix foo gives foo-stop-circles-layer,
        // foo-stop-circles-layer-selected, foo-stop-circles-layer-selected-dot and
        // foo-stop-circles-source.
        mLayerId = "${prefixId}-$CIRCLES_LAYER_ID"
        mLayerSelectedId = "$mLayerId-selected"
        mLayerSelectedDotId = "$mLayerId-selected-dot"
        mSourceId = "${prefixId}-$CIRCLES_SOURCE_ID"
    }

    fun onMapClick(point: Point) {
        // Converts the tapped geographic point to screen pixels for the query, and returns early
        // when the view is not on a map.
        val screenPoint: ScreenCoordinate = mMapView?.getMapboxMap()?.pixelForCoordinate(point) ?: return
        mMapView?.getMapboxMap()
            ?.queryRenderedFeatures(RenderedQueryGeometry(screenPoint), RenderedQueryOptions(listOf(mLayerId), null)) {
                // Query failures are logged and reported to Crashlytics, and no click event is
                // sent.
                if (it.isError) {
                    Log.e(LOG_TAG, "Error: ${it.error}")
                    Firebase.crashlytics.log("Rendered features query error: ${it.error}")
                    Firebase.crashlytics.recordException(Exception("Query Rendered Features Error"))
                } else if (it.isValue) {
                    // When several features overlap at the tap, only the first result is used; an
                    // empty result sends nothing.
                    it.value?.firstOrNull()?.also { feature ->
                        Log.d(
                            LOG_TAG,
                            "Stop circle clicked: ${feature.queriedFeature.feature.id()}"
                        )
                        // The event carries this view's id and the whole GeoJSON feature of the
                        // tapped stop.
                        mManager.sendEvent(id, StopClickEvent(feature.queriedFeature.feature))
                    }
                }
            }
    }
}
