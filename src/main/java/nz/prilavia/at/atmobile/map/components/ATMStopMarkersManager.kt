/*
 * Exposes the stop marker view to React Native and turns its features prop into a map of point
 * features keyed by stop id for ATMStopMarkers, declaring click and load events.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import nz.prilavia.at.atmobile.extensions.toPointGeometry

class ATMStopMarkersManager(reactContext: ReactApplicationContext) : ATMAbstractViewManager<ATMStopMarkers>(reactContext, LOG_TAG, REACT_CLASS) {
  companion object {
    const val LOG_TAG = "ATMStopMarkersManager"
    const val REACT_CLASS = "ATMStopMarkers"
  }

  override fun createViewInstance(context: ThemedReactContext): ATMStopMarkers {
    Log.d(LOG_TAG, "Creating a new view instance")
    return ATMStopMarkers(context, this)
  }

  @ReactProp(name = "features")
  fun setFeatures(view: ATMStopMarkers, array: ReadableArray) {
    Log.d(LOG_TAG, "Setting ${array.size()} features")
    // Keyed by stopId, so a repeated stopId keeps only its last entry, and the HashMap does not
    // keep the array's order.
    val features = hashMapOf<String, Feature>()
    for (i in 0 until array.size()) {
      val readableMap = array.getMap(i)
      // Entries without a stopId are dropped.
      readableMap.getString("stopId")?.let { key ->
        val properties = JsonObject()
        properties.addProperty("stopId", key)
        properties.addProperty("stopCode", readableMap.getString("stopCode"))
        properties.addProperty("stopName", readableMap.getString("stopName"))
        properties.addProperty("stopType", readableMap.getString("stopType"))
        features[key] = Feature.fromGeometry(readableMap.toPointGeometry(), properties, key)
      }
    }
    view.setFeatures(features)
  }

  /**
   * Maps native event names to the onStopClick and onLoaded props.
   */
  override fun customEvents(): Map<String, String>? {
    return mapOf(
      "stop.click" to "onStopClick",
      "stop.markers.load" to "onLoaded"
    )
  }
}
