package nz.prilavia.at.atmobile.map.components

import android.content.Context
import android.util.Log
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.generated.FillLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.fillLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import nz.prilavia.at.atmobile.map.ATMMapView

/**
 * Class that represents a filled GeoJSON area with a border on ATM Map. The source and the fill
 * layer are both named by the layer id, the border line layer by "<layer id>-border"; the border
 * is always drawn just above the fill.
 */
class ATMFillArea(context: Context): ATMAbstractView(context) {

    // TAG for this class, for debugging
    override val LOG_TAG = "ATMFillArea"

    // Values are set via the React view
    private var mGeoJson: String? = null
    private var mLayerId: String? = null
    private var mFillColor: String? = null
    private var mFillOpacity: Double? = null
    private var mBorderColor: String? = null
    private var mBorderWidth: Double? = null
    private var mBorderOpacity: Double? = null
    private var mBorderDashArray: List<Double>? = null

    // Mapbox representation of a geo json data source
    private var mGeoJsonSource: GeoJsonSource? = null

    private fun borderLayerId(layerId: String) = "$layerId-border"

    /**
     * Creates the fill layer, reading the source of the same id. Properties not set yet are left
     * at the style defaults.
     */
    private fun createFillLayer(layerId: String): FillLayer {
        return fillLayer(layerId, layerId) {
            mFillColor?.let { fillColor(it) }
            mFillOpacity?.let { fillOpacity(it) }
            mMaxZoom?.let { maxZoom(it) }
            mMinZoom?.let { minZoom(it) }
        }
    }

    /**
     * Creates the border line layer, reading the same source as the fill.
     */
    private fun createBorderLayer(layerId: String): LineLayer {
        return lineLayer(borderLayerId(layerId), layerId) {
            mBorderColor?.let { lineColor(it) }
            mBorderWidth?.let { lineWidth(it) }
            mBorderOpacity?.let { lineOpacity(it) }
            mBorderDashArray?.let { lineDasharray(it) }
            mMaxZoom?.let { maxZoom(it) }
            mMinZoom?.let { minZoom(it) }
        }
    }

    /**
     * Adds the source, the fill at the layer position and the border above the fill. Nothing is
     * added until both the layer id and the GeoJSON are known.
     *
     * @param mapView The map view to add this area to
     */
    fun addToMap(mapView: ATMMapView) {
        Log.d(LOG_TAG, "Adding to a map view")
        mMapView = mapView

        mapView.mapboxMap.getStyle {
            val layerId = mLayerId ?: return@getStyle
            val geoJson = mGeoJson ?: return@getStyle

            Log.d(LOG_TAG, "Creating new GeoJson source for id $layerId")
            mGeoJsonSource = geoJsonSource(layerId) {
                data(geoJson)
            }
            // The source goes in before the layers because they refer to it by id.
            it.addSource(mGeoJsonSource!!)
            it.addLayerInPosition(createFillLayer(layerId))
            it.addLayerAbove(createBorderLayer(layerId), layerId)
        }
    }

    /**
     * Removes both layers, then their source.
     */
    fun removeFromMap() {
        Log.d(LOG_TAG, "Removing from a map view")

        // Only what addToMap added is removed: the source exists once the layers were added.
        val layerId = if (mGeoJsonSource != null) mLayerId else null
        mMapView?.mapboxMap?.getStyle {
            layerId?.let { id ->
                it.removeStyleLayer(borderLayerId(id))
                it.removeStyleLayer(id)
                it.removeStyleSource(id)
            }
        }
        mGeoJsonSource = null
        mMapView = null
    }

    /**
     * Sets the GeoJSON text (a FeatureCollection, Feature or Geometry) of the area. Updates the
     * source in place when already on a map.
     */
    fun setGeoJson(value: String) {
        Log.d(LOG_TAG, "Setting new GeoJSON")
        mGeoJson = value

        val mapView = mMapView ?: return
        if (mGeoJsonSource != null) {
            mGeoJsonSource!!.data(value)
        } else {
            addToMap(mapView)
        }
    }

    /**
     * Sets a new layer id. On a map, the layers and source are taken down under the old id and
     * added again under the new one.
     */
    fun setLayerId(value: String) {
        Log.d(LOG_TAG, "Setting new layer id: $value")
        if (mLayerId == value) return

        val mapView = mMapView
        mapView?.let { removeFromMap() }
        mLayerId = value
        mapView?.let { addToMap(it) }
    }

    fun setFillColor(value: String) {
        Log.d(LOG_TAG, "Setting new fill color: $value")
        mFillColor = value
        withFillLayer { it.fillColor(value) }
    }

    fun setFillOpacity(value: Double) {
        Log.d(LOG_TAG, "Setting new fill opacity: $value")
        mFillOpacity = value
        withFillLayer { it.fillOpacity(value) }
    }

    fun setBorderColor(value: String) {
        Log.d(LOG_TAG, "Setting new border color: $value")
        mBorderColor = value
        withBorderLayer { it.lineColor(value) }
    }

    fun setBorderWidth(value: Double) {
        Log.d(LOG_TAG, "Setting new border width: $value")
        mBorderWidth = value
        withBorderLayer { it.lineWidth(value) }
    }

    fun setBorderOpacity(value: Double) {
        Log.d(LOG_TAG, "Setting new border opacity: $value")
        mBorderOpacity = value
        withBorderLayer { it.lineOpacity(value) }
    }

    fun setBorderDashArray(array: List<Double>) {
        Log.d(LOG_TAG, "Setting new border dash array: $array")
        mBorderDashArray = array
        withBorderLayer { it.lineDasharray(array) }
    }

    /**
     * Runs [block] on the live fill layer. Nothing happens while the layer is not in the style;
     * the stored value is applied when the layer is created.
     */
    private fun withFillLayer(block: (FillLayer) -> Unit) {
        mMapView?.mapboxMap?.getStyle {
            it.getLayerAs<FillLayer>(mLayerId ?: return@getStyle)?.let(block)
        }
    }

    private fun withBorderLayer(block: (LineLayer) -> Unit) {
        mMapView?.mapboxMap?.getStyle {
            it.getLayerAs<LineLayer>(borderLayerId(mLayerId ?: return@getStyle))?.let(block)
        }
    }

    /**
     * Moves the fill to the layer position and the border back on top of it.
     */
    private fun refreshLayerPosition() {
        mMapView?.mapboxMap?.getStyle {
            val layerId = mLayerId ?: return@getStyle
            if (!it.styleLayerExists(layerId)) return@getStyle
            it.moveStyleLayer(layerId, getLayerPosition())
            it.moveStyleLayer(borderLayerId(layerId), LayerPosition(layerId, null, null))
        }
    }

    override fun onSetBelowLayerId(value: String) {
        refreshLayerPosition()
    }

    override fun onSetAboveLayerId(value: String) {
        refreshLayerPosition()
    }

    override fun onSetMaxZoom(value: Double) {
        withFillLayer { it.maxZoom(value) }
        withBorderLayer { it.maxZoom(value) }
    }

    override fun onSetMinZoom(value: Double) {
        withFillLayer { it.minZoom(value) }
        withBorderLayer { it.minZoom(value) }
    }
}
