package nz.prilavia.at.atmobile.map.components

import android.content.Context
import android.util.Log

import com.facebook.react.views.view.ReactViewGroup
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.addLayer

import nz.prilavia.at.atmobile.map.ATMMapView

/*
  ATMAbstractView
  Generic view class that can be used for any mapbox layer that needs
  to be controlled from react native.
 */

abstract class ATMAbstractView(context: Context?) : ReactViewGroup(context) {
  /**
   * Each of these stays null until set from React Native or code. Null means no constraint.
   */
  protected var mLayerIndex: Int? = null
  protected var mMaxZoom: Double? = null
  protected var mMinZoom: Double? = null
  protected var mMapView: ATMMapView? = null
  protected var mAboveLayerId: String? = null
  protected var mBelowLayerId: String? = null

  abstract val LOG_TAG: String

  /*
    Property receivers that can be called from ReactNative attribute setters or set by code
   */

  fun setLayerIndex(value: Int) {
    // The field is stored before the hook runs, so an override can already read it, for example
    // through getLayerPosition().
    Log.d(LOG_TAG, "Setting new layer index: $value")
    this.mLayerIndex = value
    onSetLayerIndex(value)
  }

  fun setAboveLayerId(value: String) {
    Log.d(LOG_TAG, "Setting new above layer id: $value")
    this.mAboveLayerId = value
    onSetAboveLayerId(value)
  }

  fun setBelowLayerId(value: String) {
    Log.d(LOG_TAG, "Setting new below layer id: $value")
    this.mBelowLayerId = value
    onSetBelowLayerId(value)
  }

  fun setMaxZoom(value: Double) {
    Log.d(LOG_TAG, "Setting new max zoom: $value")
    this.mMaxZoom = value
    onSetMaxZoom(value)
  }

  fun setMinZoom(value: Double) {
    Log.d(LOG_TAG, "Setting new min zoom: $value")
    this.mMinZoom = value
    onSetMinZoom(value)
  }


  /*
    Events that can be overridden by derived classes.
   */
  protected open fun onSetLayerIndex(value: Int) {}
  protected open fun onSetAboveLayerId(value: String) {}
  protected open fun onSetBelowLayerId(value: String) {}
  protected open fun onSetMaxZoom(value: Double) {}
  protected open fun onSetMinZoom(value: Double) {}


  /*
    Local module extensions for dealing with Mapbox ATMMapView layer APIs (add, remove, move, etc)
   */

  protected fun getLayerPosition(): LayerPosition {
    // Unset fields are passed as null, leaving those parts of the position open.
    return LayerPosition(mAboveLayerId, mBelowLayerId, mLayerIndex)
  }

  /**
   * The layer is added first and then moved. Only an above or below id triggers the move. A layer
   * index on its own leaves the layer where addLayer put it.
   */
  fun Style.addLayerInPosition(layer: Layer) {
    addLayer(layer)
    if (mAboveLayerId != null || mBelowLayerId != null) {
      moveStyleLayer(layer.layerId, getLayerPosition())
    }
  }


}
