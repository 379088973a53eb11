/*
 * React Native manager for ATMFillArea views, which draw a filled GeoJSON area with a border. It
 * creates the views and forwards fill, border, GeoJSON and layer id props to them. Layer position
 * and zoom props come from the base manager. Each setter logs the value and passes it on
 * unchanged, leaving validation to the view.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/*
  ATMFillAreaManager
  Manages the native ATMFillArea component that renders a filled GeoJSON area with a border on a mapbox map.
 */

class ATMFillAreaManager(callerContext: ReactApplicationContext) :
  ATMAbstractViewManager<ATMFillArea>(callerContext, LOG_TAG, REACT_CLASS) {

  companion object {
    const val REACT_CLASS = "ATMFillArea"
    const val LOG_TAG = "ATMFillAreaManager"
  }

  override fun createViewInstance(context: ThemedReactContext): ATMFillArea {
    Log.d(LOG_TAG, "Creating a new view instance")
    return ATMFillArea(context)
  }

  @ReactProp(name = "borderColor")
  fun setBorderColor(layer: ATMFillArea, value: String?) {
    Log.d(LOG_TAG, "Setting new border color: $value")
    // A null color is ignored, so the area keeps whatever color it had before.
    value?.let {
      layer.setBorderColor(it)
    }
  }

  @ReactProp(name = "borderDasharray")
  fun setBorderDashArray(layer: ATMFillArea, array: ReadableArray?) {
    array?.let {
      Log.d(LOG_TAG, "Setting new border dash array: $it")
      // Each JS number is copied in order into a Double list, so [4, 2] becomes [4.0, 2.0]; an
      // empty array gives an empty list, which is still passed on.
      var dashArray: MutableList<Double> = mutableListOf()
      for (i in 0 until it.size()) {
        dashArray.add(it.getDouble(i))
      }
      layer.setBorderDashArray(dashArray)
    }
  }

  @ReactProp(name = "borderOpacity")
  fun setBorderOpacity(layer: ATMFillArea, value: Double) {
    // Opacity is a primitive Double, so a removed prop arrives as 0.0 and is applied as fully
    // transparent.
    Log.d(LOG_TAG, "Setting new border opacity: $value")
    layer.setBorderOpacity(value)
  }

  @ReactProp(name = "borderWidth")
  fun setBorderWidth(layer: ATMFillArea, value: Double) {
    Log.d(LOG_TAG, "Setting new border width: $value")
    layer.setBorderWidth(value)
  }

  @ReactProp(name = "fillColor")
  fun setFillColor(layer: ATMFillArea, value: String?) {
    Log.d(LOG_TAG, "Setting new fill color: $value")
    value?.let {
      layer.setFillColor(it)
    }
  }

  @ReactProp(name = "fillOpacity")
  fun setFillOpacity(layer: ATMFillArea, value: Double) {
    Log.d(LOG_TAG, "Setting new fill opacity: $value")
    layer.setFillOpacity(value)
  }

  @ReactProp(name = "geojson")
  fun setGeoJson(layer: ATMFillArea, value: String) {
    // The GeoJSON arrives as raw text; any parsing happens in the view.
    Log.d(LOG_TAG, "Setting new GeoJSON")
    layer.setGeoJson(value)
  }

  @ReactProp(name = "layerId")
  fun setLayerId(layer: ATMFillArea, value: String) {
    Log.d(LOG_TAG, "Setting new layer id: $value")
    // The id is passed through as given, with no check that it is unique.
    layer.setLayerId(value)
  }
}
