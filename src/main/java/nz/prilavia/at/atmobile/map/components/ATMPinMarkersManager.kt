/*
 * Exposes a React Native view manager that creates ATMPinMarkers views and turns the JavaScript
 * "features" array into one Mapbox FeatureCollection for them. Each keyed entry becomes a point
 * Feature whose id is its key and whose properties carry the id, key, badge text, type, color and
 * a derived icon name. The prefix goes straight to the view, and the native event pin.marker.click
 * is mapped to the onClick prop.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import nz.prilavia.at.atmobile.extensions.toPointGeometry

/**
 * Multiple pin markers management
 */
class ATMPinMarkersManager(callerContext: ReactApplicationContext) : ATMAbstractViewManager<ATMPinMarkers>(callerContext, ATMPinMarkersManager.LOG_TAG, REACT_CLASS) {

    companion object {
        const val REACT_CLASS = "ATMPinMarkers"
        const val LOG_TAG: String = "ATMPinMarkersManager"
    }

    /**
     * Create a view instance
     */
    override fun createViewInstance(context: ThemedReactContext): ATMPinMarkers {
        Log.d(LOG_TAG, "Creating a new view instance")
        return ATMPinMarkers(context, this)
    }

    /**
     * Set the markers (entries without a key are skipped)
     */
    @ReactProp(name = "features")
    fun setFeatures(view: ATMPinMarkers, array: ReadableArray) {

        Log.d(LOG_TAG, "Setting " + array.size() + " features")

        val markers = ArrayList<Feature>()
        // Entries whose "key" is null are dropped, so the collection can hold fewer features than
        // the array has entries.
        for (j in 0 until array.size()) {

            val marker = array.getMap(j)
            val markerId = marker.getString("key")

            if (markerId != null) {

                val markerInfo = JsonObject()

                // Gson stores a null id as a JSON null property rather than omitting it.
                markerInfo.addProperty("id", marker.getString("id"))
                markerInfo.addProperty("key", markerId)

                // Badge
                markerInfo.addProperty("badgeText", marker.getString("badgeText") ?: "1")

                // Icon
                val markerType = marker.getString("type")
                markerInfo.addProperty("type", markerType)

                // The icon name joins type and color, e.g. type "bus" and color "red" give
                // "bus_red", while a missing color leaves just "bus".
                val markerColor = marker.getString("color")
                if (markerColor != null) {
                    markerInfo.addProperty("color", markerColor)
                    markerInfo.addProperty("icon", markerType + "_" + markerColor)
                } else {
                    markerInfo.addProperty("icon", markerType)
                }

                // The key also becomes the Feature id, and the geometry comes from the entry's own
                // coordinate fields via toPointGeometry.
                markers.add(Feature.fromGeometry(marker.toPointGeometry(), markerInfo, markerId))
            }

        }

        // Create the feature collection
        val features = FeatureCollection.fromFeatures(markers)
        // The whole collection replaces the view's features in one call, so an empty or fully
        // keyless array clears them.
        view.setFeatures(features)

    }

    /**
     * Set the prefix
     */
    @ReactProp(name = "prefixId")
    fun setPrefixId(view: ATMPinMarkers, source: String) {
        Log.d(LOG_TAG, "Setting the prefix to $source")
        view.setPrefixId(source)
    }

    /**
     * Export custom event
     */
    override fun customEvents(): Map<String, String> =
        mapOf("pin.marker.click" to "onClick")

}
