/*
 * Exposes the stop circle view to React Native, builds a FeatureCollection from its features prop
 * and passes prefixId straight to the view. It also declares the stop.click event under the
 * onStopClick name, and hands itself to each view it creates.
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

class ATMStopCirclesManager(reactContext: ReactApplicationContext) : ATMAbstractViewManager<ATMStopCircles>(reactContext, LOG_TAG, REACT_CLASS) {
  companion object {
    const val LOG_TAG = "ATMStopCirclesManager"
    const val REACT_CLASS = "ATMStopCircles"
  }

  override fun createViewInstance(context: ThemedReactContext): ATMStopCircles {
    Log.d(LOG_TAG, "Creating a new view instance")
    return ATMStopCircles(context, this)
  }

  @ReactProp(name = "features")
  fun setFeatures(view: ATMStopCircles, array: ReadableArray) {
    Log.d(LOG_TAG, "Setting ${array.size()} features")
    val features = arrayListOf<Feature>()
    for (i in 0 until array.size()) {
      // Every entry becomes a feature; key is not checked for null here, unlike the id and stopId
      // checks in the other managers.
      val readableMap = array.getMap(i)
      val properties = JsonObject()
      val key = readableMap.getString("key")
      properties.addProperty("key", key)
      properties.addProperty("color", readableMap.getString("color"))
      // zIndex, alwaysShow and selected are added only when present, so an absent flag is a
      // missing property rather than false or 0.
      if (readableMap.hasKey("zIndex")) {
        properties.addProperty("zIndex", readableMap.getDouble("zIndex"))
      }
      if (readableMap.hasKey("alwaysShow")) {
        properties.addProperty("alwaysShow", readableMap.getBoolean("alwaysShow"))
      }
      if (readableMap.hasKey("selected")) {
        properties.addProperty("selected", readableMap.getBoolean("selected"))
      }
      features += Feature.fromGeometry(readableMap.toPointGeometry(), properties, key)
    }

    val featureCollection = FeatureCollection.fromFeatures(features)
    view.setFeatures(featureCollection)
  }

  @ReactProp(name = "prefixId")
  fun setPrefixId(view: ATMStopCircles, value: String) {
    Log.d(LOG_TAG, "Setting new prefixId: $value")
    view.setPrefixId(value)
  }

  /**
   * Maps the native stop.click event name to the onStopClick prop.
   */
  override fun customEvents(): Map<String, String>? {
    return mapOf(
      "stop.click" to "onStopClick"
    )
  }

  override fun getName(): String {
    return REACT_CLASS
  }
}
