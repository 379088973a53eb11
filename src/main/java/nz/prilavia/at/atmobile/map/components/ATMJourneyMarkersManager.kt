/*
 * Turns the JS features array into a Mapbox FeatureCollection of point features and hands it to
 * ATMJourneyMarkers in one call. Each usable entry must have a key, which becomes both a property
 * and the feature id. The properties carry the type and colors, plus an icon name built from them,
 * so entries that look the same share one icon name. Transfer entries carry left and right panel
 * objects instead of flat colors. Optional zoom and zIndex values are copied only when present.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection

import nz.prilavia.at.atmobile.extensions.toPointGeometry
import nz.prilavia.at.atmobile.map.images.ATMTransportStop

/*
    ATMJourneyMarkersManager
    Manages the native ATMJourneyMarkers component that renders a collection of markers on a mapbox map.
   */
class ATMJourneyMarkersManager : SimpleViewManager<ATMJourneyMarkers>() {

  companion object {
    const val REACT_CLASS = "ATMJourneyMarkers"
    const val LOG_TAG = "ATMJourneyMarkersManager"
  }

  /**
   * Generates the {@link JsonObject} for the panel
   */
  private fun createTransferPanelProperty(panelMap: ReadableMap?): JsonObject {
    // A null map gives an empty object, whose string form {} then appears in the icon name.
    val panel = JsonObject()
    panelMap?.let {
      panel.addProperty("type", panelMap.getString("type"))
      panel.addProperty("fillColor", panelMap.getString("fillColor"))
      panel.addProperty("iconColor", panelMap.getString("iconColor"))
    }
    return panel
  }

  override fun getName(): String {
    return REACT_CLASS
  }

  override fun createViewInstance(context: ThemedReactContext): ATMJourneyMarkers {
    Log.d(LOG_TAG, "Creating a new view instance")
    return ATMJourneyMarkers(context)
  }

  @ReactProp(name = "features")
  fun setFeatures(view: ATMJourneyMarkers, array: ReadableArray) {
    Log.d(LOG_TAG, "Setting ${array.size()} features")
    val features = mutableListOf<Feature>()
    for (i in 0 until array.size()) {
      // Null entries are skipped through continue inside the if-expression, so they add no
      // feature.
      val mapObject = if (array.isNull(i)) {
        continue
      } else {
        array.getMap(i)
      }
      // Entries without a key are skipped entirely, not given a generated id.
      val key = mapObject.getString("key") ?: continue
      val properties = JsonObject()
      properties.addProperty("key", key)
      val type = mapObject.getString("type")
      properties.addProperty("type", type)
      if (type == ATMTransportStop.Companion.TransportType.TRANSFER.value) {
        val leftPanel = createTransferPanelProperty(mapObject.getMap("left"))
        val rightPanel = createTransferPanelProperty(mapObject.getMap("right"))
        properties.add("left", leftPanel)
        properties.add("right", rightPanel)
        // The panels are embedded as JSON text, giving a name such as
        // type_{"type":"bus","fillColor":"#f00","iconColor":"#fff"}_{...}.
        properties.addProperty("icon", "${type}_${leftPanel}_${rightPanel}")
      } else {
        val fillColor = mapObject.getString("fillColor");
        val iconColor = mapObject.getString("iconColor");
        properties.addProperty("fillColor", fillColor)
        properties.addProperty("iconColor", iconColor)
        // For example, type bus with fillColor #ff0000 and iconColor #ffffff gives
        // bus_#ff0000_#ffffff; a missing color shows as null in the name.
        properties.addProperty("icon", "${type}_${fillColor}_${iconColor}")
      }
      // Absent keys are left out of the properties rather than given a default.
      if(mapObject.hasKey("minZoom")) {
        properties.addProperty("minZoom", mapObject.getDouble("minZoom"))
      }
      if(mapObject.hasKey("maxZoom")) {
        properties.addProperty("maxZoom", mapObject.getDouble("maxZoom"))
      }
      if(mapObject.hasKey("zIndex")) {
        properties.addProperty("zIndex", mapObject.getDouble("zIndex"))
      }

      features.add(
        Feature.fromGeometry(
          mapObject.toPointGeometry(), properties, key
        )
      )

    }
    // An empty array, or one whose entries were all skipped, yields an empty collection, which is
    // still passed to the view.
    val featureCollection = FeatureCollection.fromFeatures(features)
    view.setFeatures(featureCollection)
  }

}
