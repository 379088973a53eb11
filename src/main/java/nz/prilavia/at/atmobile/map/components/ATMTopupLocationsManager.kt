/*
 * Bridges the topup-location marker view to React Native. Each view instance gets this manager so
 * its map clicks can be sent back as events, and the features prop carries GeoJSON text straight
 * to the view.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class ATMTopupLocationsManager (reactContext: ReactApplicationContext) :
  ATMAbstractViewManager<ATMTopupLocations>(reactContext, LOG_TAG, REACT_CLASS) {

  override fun createViewInstance(context: ThemedReactContext): ATMTopupLocations {
    Log.d(LOG_TAG, "Creating a new view instance")
    return ATMTopupLocations(context, this)
  }

  /**
   * The view builds its GeoJSON source on the first call and updates that source in place on later
   * ones.
   */
  @ReactProp(name="features")
  fun setFeatures(view: ATMTopupLocations, geoJsonString: String) {
    Log.d(LOG_TAG, "Setting features")
    view.setFeatures(geoJsonString)
  }

  /**
   * Pairs the event name topup.location.click with the onClick handler name.
   */
  override fun customEvents(): Map<String, String> =
    mapOf("topup.location.click" to "onClick")

  companion object {
    const val REACT_CLASS = "ATMTopupLocations"
    const val LOG_TAG = "ATMTopupLocationsManager"

  }
}
