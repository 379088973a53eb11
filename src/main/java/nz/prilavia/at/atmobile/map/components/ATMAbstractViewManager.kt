/*
 * Base React Native view manager that registers under the given class name and maps the shared
 * layer-position and zoom props onto an ATMAbstractView. Nullable props are ignored when null,
 * while zoom props always reach the view.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.annotations.ReactProp

import nz.prilavia.at.atmobile.map.events.AbstractEventEmitter

/*
  ATMAbstractViewManager
  Generic view manager class that can be used for any mapbox layer that needs
  to be controlled from react native.
 */

abstract class ATMAbstractViewManager<T: ATMAbstractView> (
  callerContext: ReactApplicationContext,
  val LOG_TAG: String,
  private val REACT_CLASS: String,
   ): AbstractEventEmitter<T>(callerContext, LOG_TAG) {

  override fun getName(): String {
    return REACT_CLASS
  }

  @ReactProp(name = "layerIndex")
  fun setLayerIndex(uiView: T, value: Int?) {
    // A null value, such as a prop removed in JS, is dropped, so the view keeps its previous
    // setting.
    value?.let {
      Log.d(LOG_TAG, "Setting new layer index: $value")
      uiView.setLayerIndex(value)
    }
  }

  @ReactProp(name = "aboveLayer")
  fun setAboveLayer(uiView: T, value: String?) {
    value?.let {
      Log.d(LOG_TAG, "Setting new above layer: $value")
      uiView.setAboveLayerId(value)
    }
  }

  @ReactProp(name = "belowLayer")
  fun setBelowLayer(uiView: T, value: String?) {
    value?.let {
      Log.d(LOG_TAG, "Setting new below layer: $value")
      uiView.setBelowLayerId(value)
    }
  }

  @ReactProp(name = "maxZoom")
  fun setMaxZoom(uiView: T, value: Double) {
    // Because the parameter is a primitive Double, a removed prop arrives as React's default of
    // 0.0 and is applied as zoom 0.
    Log.d(LOG_TAG, "Setting new max zoom: $value")
    uiView.setMaxZoom(value)
  }

  @ReactProp(name = "minZoom")
  fun setMinZoom(uiView: T, value: Double) {
    Log.d(LOG_TAG, "Setting new min zoom: $value")
    uiView.setMinZoom(value)
  }

  /**
   * Declares no extra events beyond those of the base emitter.
   */
  override fun customEvents(): Map<String, String>? {
    return emptyMap()
  }

}
