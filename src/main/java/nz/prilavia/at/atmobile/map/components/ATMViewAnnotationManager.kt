/*
 * Bridges the React Native "ATMViewAnnotation" component to its native view: the framework calls
 * createViewInstance for each mounted component, then calls the @ReactProp setters whenever a prop
 * changes, and each setter forwards the value to that ATMViewAnnotation. Coordinates and offsets
 * arrive as ReadableMaps and are converted here. The companion helper registers a Mapbox
 * view-annotation listener that gives zero-sized FrameLayout containers the map's size once their
 * annotation's visibility changes.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.mapbox.maps.viewannotation.OnViewAnnotationUpdatedListener
import com.mapbox.maps.viewannotation.ViewAnnotationManager
import android.view.View
import android.widget.FrameLayout
import nz.prilavia.at.atmobile.extensions.toPointGeometry
import nz.prilavia.at.atmobile.map.ATMMapView

class ATMViewAnnotationManager : ViewGroupManager<ATMViewAnnotation>() {
  override fun getName() = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext): ATMViewAnnotation {
    Log.d(LOG_TAG, "Creating a new view instance")

    return ATMViewAnnotation(context)
  }

  @ReactProp(name = "anchor")
  fun setAnchor(
    mapViewAnnotation: ATMViewAnnotation,
    source: String
  ) {
    Log.d(LOG_TAG, "Setting new anchor")

    mapViewAnnotation.setAnchor(source)
  }

  @ReactProp(name = "animated", defaultBoolean = false)
  fun setAnimated(
    mapViewAnnotation: ATMViewAnnotation,
    reactValue: Boolean
  ) {
    Log.d(LOG_TAG, "Setting new animated")

    mapViewAnnotation.setAnimated(reactValue)
  }

  @ReactProp(name = "coordinate")
  fun setCoordinate(
    mapViewAnnotation: ATMViewAnnotation,
    map: ReadableMap
  ) {
    Log.d(LOG_TAG, "Setting new coordinates")

    // The conversion of the map into a point is left to the toPointGeometry extension.
    mapViewAnnotation.setCoordinate(map.toPointGeometry())
  }

  @ReactProp(name = "offset")
  fun setOffset(
    mapViewAnnotation: ATMViewAnnotation,
    map: ReadableMap
  ) {
    Log.d(LOG_TAG, "Setting new offset")

    // Both keys must be present for the offset to change: {x: 4} alone sets nothing and keeps the
    // previous offset.
    val offsetX  = if (map.hasKey("x")) map.getInt("x") else null
    val offsetY  = if (map.hasKey("y")) map.getInt("y") else null

    if (offsetX != null && offsetY != null) {
      mapViewAnnotation.setOffset(offsetX, offsetY)
    }
  }

  companion object {
    const val REACT_CLASS = "ATMViewAnnotation"
    const val LOG_TAG = "ATMViewAnnotationManager"

    /**
     * Each call adds one more listener to the given manager, so it should be called once per
     * manager.
     */
    fun viewAnnotationContainerSizeFixer(mapView: ATMMapView, viewAnnotationManager: ViewAnnotationManager) {
      viewAnnotationManager.addOnViewAnnotationUpdatedListener(object :
        OnViewAnnotationUpdatedListener {
        override fun onViewAnnotationVisibilityUpdated(
          view: View,
          visible: Boolean
        ) {
          // Views whose parent is not a FrameLayout are left alone.
          if(view.parent is FrameLayout) {
            val container = view.parent as FrameLayout

            // A container already laid out in either dimension is never resized, so for a map of
            // 1080x1920 only a 0x0 container becomes 1080x1920.
            if(container.width == 0 && container.height == 0) {
              // While the map itself is still 0x0 there is no size to copy, so the step waits for
              // a later visibility update.
              if(mapView.width != 0 || mapView.height != 0)
                // The annotation container has no size yet; give it the map's size
                container.layout(0, 0, mapView.width, mapView.height)
            }
          }
        }
      })
    }
  }
}
