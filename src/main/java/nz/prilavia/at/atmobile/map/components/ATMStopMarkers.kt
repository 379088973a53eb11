/*
 * Shows transit stops on a Mapbox map as a clustered GeoJSON source drawn by two symbol layers,
 * and turns taps on them into React events. setFeatures builds the source or refreshes its data;
 * addToMap, once a source exists, registers the stop icons, the source and both layers, then sends
 * a loaded event through the manager. removeFromMap takes the layers and source off the style and
 * clears mMapView, which setFeatures and onMapClick check before touching the map. onMapClick
 * queries the cluster layer first and zooms into a tapped cluster; only when no cluster is hit
 * does it query single stops and report the first one.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.uimanager.ThemedReactContext
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.has
import com.mapbox.maps.extension.style.expressions.dsl.generated.match
import com.mapbox.maps.extension.style.expressions.dsl.generated.not
import com.mapbox.maps.extension.style.expressions.dsl.generated.product
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import nz.prilavia.at.atmobile.R
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.events.StopClickEvent
import nz.prilavia.at.atmobile.map.events.StopMarkersLoadedEvent
import nz.prilavia.at.atmobile.utils.ATMImageUtils

class ATMStopMarkers(context: ThemedReactContext, private val mManager: ATMStopMarkersManager) : ATMAbstractView(context) {

    override val LOG_TAG = "ATMStopMarkers"

    companion object {
        const val LAYER_ID_STOPS_UNCLUSTERED = "stop-unclustered-layer"
        const val LAYER_ID_STOPS_CLUSTERED = "stop-clustered-layer"
        /**
         * Both layers read from this source ID, and removeFromMap removes the source and layers by
         * these same IDs, so the three constants must stay in step.
         */
        const val SOURCE_ID_STOPS = "stops-feature-collection"
    }

    /**
     * Null until the first setFeatures call; after that the same source object is kept and only
     * its feature collection is replaced, even across removeFromMap and a later addToMap.
     */
    private var mGeoJsonSource: GeoJsonSource? = null

    /**
     * Stores the map first so that a setFeatures call arriving before the style callback runs can
     * still find it.
     */
    fun addToMap(mapView: ATMMapView) {
        Log.d(LOG_TAG, "Adding to a map view")
        mMapView = mapView

        mapView.mapboxMap.getStyle {
            // Without features nothing is added yet, no loaded event is sent and an error is
            // logged; the first setFeatures then adds them through this method.
            if (mGeoJsonSource != null) {
                addImagesToMapStyle(it)
                it.addSource(mGeoJsonSource!!)
                it.addLayer(createUnclusteredLayer())
                // Placed above the single-stop layer so cluster icons draw over any stop icons
                // they overlap.
                it.addLayerAbove(createClusteredLayer(), LAYER_ID_STOPS_UNCLUSTERED)
                // Sent only after the source and layers are in the style, so the React side can
                // rely on them being present.
                mManager.sendEvent(id, StopMarkersLoadedEvent())
            } else {
                val errorMessage = "Cannot add layer to map without a data source"
                Log.e(LOG_TAG, "Error: $errorMessage")
                Firebase.crashlytics.log("Map layer render error: $errorMessage")
                Firebase.crashlytics.recordException(Exception("Map Layer Render Error"))
            }
        }
    }

    /**
     * The style callback only removes style objects; mGeoJsonSource is kept, so a later addToMap
     * shows the last features again.
     */
    fun removeFromMap() {
        Log.d(LOG_TAG, "Removing from a map view")
        mMapView?.mapboxMap?.getStyle {
            it.removeStyleLayer(LAYER_ID_STOPS_UNCLUSTERED)
            it.removeStyleLayer(LAYER_ID_STOPS_CLUSTERED)
            it.removeStyleSource(SOURCE_ID_STOPS)
        }
        mMapView = null
    }

    /**
     * Only the map's values become features; the keys are not used.
     */
    fun setFeatures(features: Map<String, Feature>) {
        Log.d(LOG_TAG, "Setting ${features.size} new features")

        // Create a clustered geoJSON source
        val featureCollection: FeatureCollection = FeatureCollection.fromFeatures(features.values.toList())
        if (mGeoJsonSource != null) {
            // The layers already on the map read this source, so replacing its collection redraws
            // them without adding anything again.
            mGeoJsonSource!!.featureCollection(featureCollection)
        } else {
            // Points within 60 pixels of each other merge into one cluster feature up to zoom 14;
            // above that zoom every stop is drawn singly.
            mGeoJsonSource = GeoJsonSource.Builder(SOURCE_ID_STOPS)
                    .featureCollection(featureCollection)
                    .cluster(true)
                    .clusterMaxZoom(14)
                    .clusterRadius(60)
                    .build()
            // A view already on a map gets the source, its layers and images, as addToMap adds them.
            mMapView?.let { addToMap(it) }
        }
    }

    /**
     * The image names here must match the names used by iconImage in both layers; a drawable that
     * yields no bitmap is skipped, leaving that name without an image.
     */
    private fun addImagesToMapStyle(style: Style) {
        val imageBus = ATMImageUtils.getBitmapFromDrawable(context, R.drawable.ic_stop_bus)
        val imageFerry = ATMImageUtils.getBitmapFromDrawable(context, R.drawable.ic_stop_ferry)
        val imageTrain = ATMImageUtils.getBitmapFromDrawable(context, R.drawable.ic_stop_train)
        val imageCluster = ATMImageUtils.getBitmapFromDrawable(context, R.drawable.ic_stop_cluster)
        if (imageBus != null) {
            style.addImage("icon-stop-bus", imageBus)
        }
        if (imageFerry != null) {
            style.addImage("icon-stop-ferry", imageFerry)
        }
        if (imageTrain != null) {
            style.addImage("icon-stop-train", imageTrain)
        }
        if (imageCluster != null) {
            style.addImage("icon-stop-cluster", imageCluster)
        }
    }

    private fun createUnclusteredLayer(): SymbolLayer {
        return SymbolLayer(LAYER_ID_STOPS_UNCLUSTERED, SOURCE_ID_STOPS).apply {
            // Cluster features carry a point_count property and single stops do not, so this
            // filter and the one in createClusteredLayer split the source between the two layers.
            filter(not { has("point_count") })
            iconAllowOverlap(true)
            iconAnchor(IconAnchor.BOTTOM)
            // Picks the icon from the stopType property: for example "ferry" gives
            // icon-stop-ferry, while any other value, or no stopType at all, falls through to
            // icon-stop-bus.
            iconImage(
                    match {
                        get("stopType")
                        stop {
                            literal("bus")
                            literal("icon-stop-bus")
                        }
                        stop {
                            literal("ferry")
                            literal("icon-stop-ferry")
                        }
                        stop {
                            literal("train")
                            literal("icon-stop-train")
                        }
                        literal("icon-stop-bus")
                    }
            )
        }
    }

    private fun createClusteredLayer(): SymbolLayer {
        // Create the clustered layer. The scale and text size depend on the font scale setting.
        val fontScale = context.resources.configuration.fontScale
        return SymbolLayer(LAYER_ID_STOPS_CLUSTERED, SOURCE_ID_STOPS).apply {
            filter(has("point_count"))
            textColor(resources.getColor(R.color.white, null))
            textField(get("point_count"))
            textFont(listOf("Open Sans Bold"))
            textSize(12.0 * fontScale)
            iconImage("icon-stop-cluster")
            // The icon scale steps with the cluster size and is then multiplied by the font scale:
            // 250 stops at font scale 1.3 gives 1.4 × 1.3 = 1.82, and 5 stops at font scale 1.0
            // gives 1.0.
            iconSize(
                    product {
                        switchCase {
                            gte {
                                get("point_count")
                                literal(1000)
                            }
                            literal(1.6)
                            gte {
                                get("point_count")
                                literal(100)
                            }
                            literal(1.4)
                            gte {
                                get("point_count")
                                literal(10)
                            }
                            literal(1.2)
                            // else default to 1.0
                            literal(1.0)
                        }
                        literal(fontScale.toDouble())
                    }
            )
        }
    }

    /**
     * Tapped coordinates are converted to a screen pixel for each query; nothing happens if the
     * view is not on a map.
     */
    fun onMapClick(point: Point) {
        val mapboxMap = mMapView?.mapboxMap ?: return
        // Set inside the cluster query callback and read at the end of the same callback to decide
        // whether a stop query is made.
        var clusteredFeatureTapped = false

        // Check for a clustered stop tap event.
        mapboxMap.queryRenderedFeatures(RenderedQueryGeometry(mapboxMap.pixelForCoordinate(point)), RenderedQueryOptions(listOf(LAYER_ID_STOPS_CLUSTERED), null)) { clusterQueryResult ->
            if (clusterQueryResult.isError) {
                val errorMessage = clusterQueryResult.error
                Log.e(LOG_TAG, "Error: $errorMessage")
                Firebase.crashlytics.log("Rendered features query error: $errorMessage")
                Firebase.crashlytics.recordException(Exception("Query Rendered Features Error"))
            } else if (clusterQueryResult.isValue) {
                clusterQueryResult.value?.let { queriedFeatures ->
                    for (queriedFeature in queriedFeatures) {
                        val featureJson: JsonObject? = queriedFeature.queriedFeature.feature.properties()
                        if (featureJson != null && !clusteredFeatureTapped) {
                            // Mapbox marks cluster features with cluster set to true; other
                            // features the query returns are passed over.
                            if (featureJson.get("cluster")?.asBoolean == true) {
                                Log.d(LOG_TAG, "The tapped point is a cluster of ${featureJson.get("point_count")} stops")
                                // Zoom around the cluster centre, or the tapped point if the cluster has no point geometry
                                val center = (queriedFeature.queriedFeature.feature.geometry() as? Point) ?: point
                                val sourceId = queriedFeature.queriedFeature.source
                                // Asks the source for the zoom at which this cluster breaks apart,
                                // then animates the camera there over 300 ms; if no zoom value
                                // comes back the camera does not move.
                                mapboxMap.getGeoJsonClusterExpansionZoom(sourceId, queriedFeature.queriedFeature.feature) { result ->
                                    result.value?.let {
                                        Log.d(LOG_TAG, "Expanding to zoom value: ${it.value}")
                                        mMapView?.animateToCamera(CameraOptions.Builder().center(center).zoom("${it.value}".toDouble()).build(), null, 300)
                                    }
                                }
                                // Once set, the check above skips the remaining queried features,
                                // so a single tap starts at most one zoom.
                                clusteredFeatureTapped = true
                            }
                        }
                    }
                }
            }

            // Only await a stop point tap if no cluster was tapped
            if (!clusteredFeatureTapped) {
                // Runs only when no cluster was hit, so a tap on a cluster never also reports the
                // stop underneath it.
                mapboxMap.queryRenderedFeatures(RenderedQueryGeometry(mapboxMap.pixelForCoordinate(point)), RenderedQueryOptions(listOf(LAYER_ID_STOPS_UNCLUSTERED), null)) { stopQueryResult ->
                    if (stopQueryResult.isError) {
                        val errorMessage = stopQueryResult.error
                        Log.e(LOG_TAG, "Error: $errorMessage")
                        Firebase.crashlytics.log("Rendered features query error: $errorMessage")
                        Firebase.crashlytics.recordException(Exception("Query Rendered Features Error"))
                    } else if (stopQueryResult.isValue) {
                        // When several stops lie under the tap, only the first one returned is
                        // reported; an empty result sends no event.
                        val feature = stopQueryResult.value?.firstOrNull()
                        Log.d(LOG_TAG, "Stop marker clicked: ${feature?.queriedFeature?.feature?.id() ?: "-"}")
                        if (feature != null) {
                            mManager.sendEvent(id, StopClickEvent(feature.queriedFeature.feature))
                        }
                    }
                }
            }
        }
    }
}
