/*
 * React Native view manager for ATMPointAnnotation that creates views bound to this manager and
 * converts each prop from JavaScript types before calling the view's setter. Coordinates go
 * through toPointGeometry, offset maps become [x, y] lists, and anchor and image strings pass
 * through unchanged. The native event point.annotation.click is mapped to the onClick prop.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import nz.prilavia.at.atmobile.extensions.toPointGeometry

/**
 * Point annotation management
 */
class ATMPointAnnotationManager(callerContext: ReactApplicationContext) :
    ATMAbstractViewManager<ATMPointAnnotation>(callerContext, ATMPointAnnotationManager.LOG_TAG, REACT_CLASS) {

    companion object {
        const val REACT_CLASS = "ATMPointAnnotation"
        const val LOG_TAG = "ATMPointAnnotationManager"
    }

    /**
     * Create a view instance
     */
    override fun createViewInstance(context: ThemedReactContext): ATMPointAnnotation =
        ATMPointAnnotation(context, this)

    /**
     * Set new anchor
     */
    @ReactProp(name = "anchor")
    fun setAnchor(pointAnnotation: ATMPointAnnotation, source: String) {
        Log.d(LOG_TAG, "Setting new anchor")
        pointAnnotation.setAnchor(source)
    }

    /**
     * Set new coordinates
     */
    @ReactProp(name = "coordinate")
    fun setCoordinate(pointAnnotation: ATMPointAnnotation, map: ReadableMap) {
        Log.d(LOG_TAG, "Setting new coordinates")
        // toPointGeometry can return null, which the view ignores, keeping its earlier coordinate.
        pointAnnotation.setCoordinate(map.toPointGeometry())
    }

    /**
     * Set new image
     */
    @ReactProp(name = "image")
    fun setImage(pointAnnotation: ATMPointAnnotation, value: String) {
        Log.d(LOG_TAG, "Setting new image: $value")
        // The view resolves this string to a bitmap through ATMImageUtils.getBitmapFromUri.
        pointAnnotation.setImage(value)
    }

    /**
     * Set new icon offset (only applied when both x and y are given)
     */
    @ReactProp(name = "offset")
    fun setOffset(pointAnnotation: ATMPointAnnotation, map: ReadableMap) {
        Log.d(LOG_TAG, "Setting new offset")
        // For example {x: 0, y: -10} becomes listOf(0.0, -10.0), while {x: 5} alone sets nothing
        // and the previous offset stays in place.
        val x = if (map.hasKey("x")) map.getDouble("x") else null
        val y = if (map.hasKey("y")) map.getDouble("y") else null
        if (x != null && y != null) {
            pointAnnotation.setOffset(listOf(x, y))
        }
    }

    /**
     * Export custom event
     */
    override fun customEvents(): Map<String, String> =
        mapOf("point.annotation.click" to "onClick")

}
