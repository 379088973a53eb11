/*
 * Exposes the route label view to React Native and turns its features prop into a GeoJSON
 * FeatureCollection for ATMRouteLabels. Each array entry becomes a point feature whose properties
 * are the keys the label layer and pill renderer read.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import nz.prilavia.at.atmobile.extensions.toPointGeometry
import nz.prilavia.at.atmobile.utils.ConvertUtils

class ATMRouteLabelsManager: SimpleViewManager<ATMRouteLabels>() {
  companion object {
    const val LOG_TAG = "ATMRouteLabelsManager"
    const val REACT_CLASS = "ATMRouteLabels"
  }

  override fun getName(): String {
    return REACT_CLASS
  }

  override fun createViewInstance(context: ThemedReactContext): ATMRouteLabels {
    Log.d(LOG_TAG, "Creating a new view instance")
    return ATMRouteLabels(context)
  }

  @ReactProp(name = "features")
  fun setFeatures(view: ATMRouteLabels, array: ReadableArray) {
    Log.d(LOG_TAG, "Setting ${array.size()} features")
    val features = arrayListOf<Feature>()
    for (i in 0 until array.size()) {
      val readableMap = array.getMap(i)
      // Entries without an id string are skipped, so the collection can be shorter than the array.
      readableMap.getString("id")?.let { id ->
        val properties = JsonObject()
        val routeCode = readableMap.getString("routeCode")
        val fillColor = readableMap.getString("fillColor")
        val textColor = readableMap.getString("textColor")
        val stackColors = arrayListOf<String>()
        // The icon id combines route code and colours so identical labels share one image
        var icon = "${routeCode}_$fillColor"
        // A missing stackColors array leaves the list empty, so the icon id is just route code and
        // fill colour.
        readableMap.getArray("stackColors")?.let {
          for (j in 0 until it.size()) {
            val color = it.getString(j)
            // E.g. route 70, fill #123456 and one stack colour #abcdef give the icon id
            // 70_#123456_#abcdef.
            icon += "_$color"
            stackColors += color
          }
        }
        properties.addProperty("id", id)
        properties.addProperty("fillColor", fillColor)
        properties.addProperty("textColor", textColor)
        properties.addProperty("routeCode", routeCode)
        properties.add("stackColors", ConvertUtils.toJsonArray(stackColors))
        properties.addProperty("icon", icon)
        // Text moves down 0.1 em per stack colour, e.g. two stack colours give [0.0, 0.2].
        properties.add("textOffset", ConvertUtils.toJsonArray(listOf(0.0, stackColors.size * 0.1)))
        features += Feature.fromGeometry(readableMap.toPointGeometry(), properties, id)
      }
    }

    // The whole collection replaces the view's previous one.
    val featureCollection = FeatureCollection.fromFeatures(features)
    view.setFeatures(featureCollection)
  }
}
