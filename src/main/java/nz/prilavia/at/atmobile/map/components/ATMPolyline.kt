package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.uimanager.ThemedReactContext
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import nz.prilavia.at.atmobile.map.ATMMapView

/**
 * Class that represents a polyline on ATM Map.
 */
class ATMPolyline(context: ThemedReactContext): ATMAbstractView(context) {

    // TAG for this class, for debugging
    override val LOG_TAG = "ATMPolyline"

    // A polyline must have a minimum of two coordinates available
    private val MIN_COORDINATE_SIZE = 2

    // Values are set via the React view
    private var mPoints: List<Point>? = null
    private var mLayerId: String? = null
    private var mPolylineCap: LineCap? = null
    private var mPolylineColor: String? = null
    private var mPolylineDashArray: List<Double>? = null
    private var mPolylineJoin: LineJoin? = null
    private var mPolylineSortKey: Double? = null
    private var mPolylineWidth: Double? = null

    // Mapbox representation of a geo json data source
    private var mGeoJsonSource: GeoJsonSource? = null

    /**
     * Creates a FeatureCollection out of the given points to
     * represent a GeoJson object.
     *
     * @return FeatureCollection of the coordinates
     */
    private fun createFeatureCollection(): FeatureCollection {

        // Callers must set the points first. addToMap checks this, and setPoints assigns them
        // before calling here.
        val pointsToDraw = mPoints!!

        Log.d(LOG_TAG, "Creating new FeatureCollection with ${pointsToDraw.size} coordinates")

        // Construct a GeoJSON feature collection out of the points
        return FeatureCollection.fromFeature(
            Feature.fromGeometry(
                LineString.fromLngLats(pointsToDraw)
            )
        )
    }

    /**
     * Creates a new GeoJson source out of the points using
     * the layer id as source id;
     *
     * @return GeoJsonSource
     */
    private fun createGeoJsonSource(): GeoJsonSource {

        // Callers must set the layer id first. addToMap, the one caller, checks it before calling.
        val sourceId = mLayerId!!

        Log.d(LOG_TAG, "Creating new GeoJson source for id $sourceId")

        // The source id is the layer id, so one id names both the layer and its data source.
        return geoJsonSource(sourceId) {
            data(createFeatureCollection().toJson())
        }
    }

    /**
     * Creates a new polyline layer based on the available values.
     *
     * @param lineLayerId ID of the line layer
     * @return LineLayer
     */
    private fun createLineLayer(lineLayerId: String): LineLayer {
        // Both the layer id and the source id are this id, which ties the layer to the source
        // built under the same id. Properties not set yet are left at the style defaults.
        return lineLayer(lineLayerId, lineLayerId) {
            mPolylineCap?.let { lineCap(it) }
            mPolylineColor?.let { lineColor(it) }
            mPolylineJoin?.let { lineJoin(it) }
            mPolylineSortKey?.let { lineSortKey(it) }
            mPolylineWidth?.let { lineWidth(it) }
            mMaxZoom?.let { maxZoom(it) }
            mMinZoom?.let { minZoom(it) }
            mPolylineDashArray?.let { lineDasharray(it) }
        }
    }

    /**
     * Removes the old line style layer and its source from the style and
     * replaces them with a new source and line style layer under the new
     * id, based on the same values.
     *
     * @param oldLineLayerId ID of the old line layer
     * @param newLineLayerId ID of the new line layer, already set as the layer id
     */
    private fun resetLineLayer(oldLineLayerId: String, newLineLayerId: String) {
        mMapView?.mapboxMap?.getStyle {

            Log.d(LOG_TAG, "Resetting old line layer $oldLineLayerId, with new id $newLineLayerId")

            // The old layer is removed first so it and the new one are never both drawn, and
            // before its source, which goes by the same id.
            it.removeStyleLayer(oldLineLayerId)
            it.removeStyleSource(oldLineLayerId)

            // addToMap builds the source and layer under the new id at the layer position.
            mGeoJsonSource = null
            addToMap(mMapView!!)
        }
    }

    /**
     * Creates a new source and a polyline based on the available
     * configurations.
     *
     * @param mapView The map view to add this polyline to
     */
    fun addToMap(mapView: ATMMapView) {
        Log.d(LOG_TAG, "Adding to a map view")

        // Keep a reference to the map view
        mMapView = mapView

        // The polyline is drawn only when both the layer id and the points are known. Otherwise
        // nothing is added, and setPoints adds them once valid points come.
        mMapView?.mapboxMap?.getStyle {

            // Add the polyline to the map when layer id and coordinates are specified.
            if (mLayerId != null && mPoints != null) {

                // Construct the source
                mGeoJsonSource = createGeoJsonSource()
                // The source goes in before the layer because the layer refers to it by id.
                it.addSource(mGeoJsonSource!!)

                // Construct a new polyline layer
                val polylineLayer = createLineLayer(mLayerId!!)

                // Add the line to the map using the name of the source as the id
                it.addLayer(polylineLayer)

                // Move the polyline on layer position
                refreshLayerPosition()
            }
        }
    }

    /**
     * Removes the source and polyline.
     */
    fun removeFromMap() {
        Log.d(LOG_TAG, "Removing from a map view")

        // Remove the current polyline from the map
        mMapView?.mapboxMap?.getStyle {
            // The layer is removed before its source, because a source still used by a layer
            // cannot be removed.
            mLayerId?.let { sourceId ->
                it.removeStyleLayer(sourceId)
                it.removeStyleSource(sourceId)
            }
        }
    }

    /**
     * Sets a new layer id for the polyline. Will change the polyline
     * if already added to the map.
     *
     * @param value The new layer id
     */
    fun setLayerId(value: String) {
        Log.d(LOG_TAG, "Setting new layer id: $value")

        // Change the current layer id if already set
        val oldLayerId = mLayerId
        mLayerId = value
        oldLayerId?.let {
            // An unchanged id leaves the style alone. The first id ever set is only stored.
            if (it != value) {
                resetLineLayer(it, value)
            }
        }
    }

    /**
     * Change the line cap.
     *
     * @param value The line cap value
     */
    fun setLineCap(value: String) {
        Log.d(LOG_TAG, "Setting new line cap: $value")
        // The value is stored before styling so that a later createLineLayer picks it up even if
        // no layer exists yet.
        mPolylineCap = LineCap.valueOf(value)

        mMapView?.mapboxMap?.getStyle {
            // Once attached to a map view, a layer id must be set before this is called.
            // getLayerAs gives null while the layer is not in the style, so the change waits for
            // createLineLayer.
            val lineLayer = it.getLayerAs<LineLayer>(mLayerId!!)
            lineLayer?.lineCap(mPolylineCap!!)
        }
    }

    /**
     * Change the line color.
     *
     * @param value The line color value
     */
    fun setLineColor(value: String) {
        Log.d(LOG_TAG, "Setting new line color: $value")
        mPolylineColor = value

        mMapView?.mapboxMap?.getStyle {
            val lineLayer = it.getLayerAs<LineLayer>(mLayerId!!)
            lineLayer?.lineColor(value)
        }
    }

    /**
     * Change the line dash array.
     *
     * @param array The line dash array
     */
    fun setLineDashArray(array: List<Double>) {
        Log.d(LOG_TAG, "Setting new line dash array: $array")
        mPolylineDashArray = array

        mMapView?.mapboxMap?.getStyle {
            // The live layer is updated only if it is already in the style. Otherwise the stored
            // array is applied when the layer is created.
            val lineLayer = it.getLayerAs<LineLayer>(mLayerId!!)
            lineLayer?.lineDasharray(array)
        }
    }

    /**
     * Change the line join.
     *
     * @param value The line join value
     */
    fun setLineJoin(value: String) {
        Log.d(LOG_TAG, "Setting new line join: $value")
        mPolylineJoin = LineJoin.valueOf(value)

        mMapView?.mapboxMap?.getStyle {
            val lineLayer = it.getLayerAs<LineLayer>(mLayerId!!)
            lineLayer?.lineJoin(mPolylineJoin!!)
        }
    }

    /**
     * Change the line sort key.
     *
     * @param value The line sort key value
     */
    fun setLineSortKey(value: Double) {
        Log.d(LOG_TAG, "Setting new line sort key: $value")
        mPolylineSortKey = value

        mMapView?.mapboxMap?.getStyle {
            val lineLayer = it.getLayerAs<LineLayer>(mLayerId!!)
            lineLayer?.lineSortKey(value)
        }
    }

    /**
     * Change the line width.
     *
     * @param value The line width value
     */
    fun setLineWidth(value: Double) {
        Log.d(LOG_TAG, "Setting new line width: $value")
        mPolylineWidth = value

        mMapView?.mapboxMap?.getStyle {
            val lineLayer = it.getLayerAs<LineLayer>(mLayerId!!)
            lineLayer?.lineWidth(value)
        }
    }

    /**
     * Generates a line string out of the given coordinates.
     *
     * @param points The coordinates of the line, at least two
     */
    fun setPoints(points: List<Point>) {

        // A single point or an empty list is rejected and reported as a non-fatal exception. The
        // previous points stay in place.
        if (points.size < MIN_COORDINATE_SIZE) {
            Log.w(LOG_TAG, "Need to provide at least two set of coordinates")
            Firebase.crashlytics.log("Cannot create a line with less than two set of coordinates")
            Firebase.crashlytics.recordException(Exception("Cannot create a polyline with less than 2 points"))
            return
        }

        Log.d(LOG_TAG, "Setting ${points.size} new coordinates")

        mPoints = points

        if (mLayerId != null) {
            // An existing source gets its data replaced in place, so the drawn line follows
            // without being re-added. Otherwise a polyline on a map gets its source and layer
            // as addToMap adds them.
            mGeoJsonSource?.featureCollection(createFeatureCollection())
                ?: mMapView?.let { addToMap(it) }
        }
    }

    /**
     * Moves the line layer to be the below or above from the given ids.
     */
    private fun refreshLayerPosition() {
        mMapView?.mapboxMap?.getStyle {
            // Without a layer id there is nothing to move, so the callback returns early.
            it.moveStyleLayer(mLayerId ?: return@getStyle, getLayerPosition())
        }
    }

    /**
     * Observes changes to below layer id property.
     *
     * @param value The new below layer id
     */
    override fun onSetBelowLayerId(value: String) {
        refreshLayerPosition()
    }

    /**
     * Observes changes to above layer id property.
     *
     * @param value The new above layer id
     */
    override fun onSetAboveLayerId(value: String) {
        refreshLayerPosition()
    }

    /**
     * Change the maximum zoom visible level.
     *
     * @param value The maximum zoom visible level
     */
    override fun onSetMaxZoom(value: Double) {
        mMapView?.mapboxMap?.getStyle {
            // The stored zoom is kept by the base class and picked up by createLineLayer. Here
            // only an existing layer is updated.
            val lineLayer = it.getLayerAs<LineLayer>(mLayerId!!)
            lineLayer?.maxZoom(value)
        }
    }

    /**
     * Change the minimum zoom visible level.
     *
     * @param value The minimum zoom visible level
     */
    override fun onSetMinZoom(value: Double) {
        mMapView?.mapboxMap?.getStyle {
            val lineLayer = it.getLayerAs<LineLayer>(mLayerId!!)
            lineLayer?.minZoom(value)
        }
    }
}
