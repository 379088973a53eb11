/*
 * View manager that creates ATMPolyline views and feeds each line prop from JavaScript into the
 * view. The coordinates array is converted to Mapbox points and the dash array to a list of
 * doubles; string style props are forwarded only when non-null, while width and zIndex are always
 * forwarded, zIndex becoming the line sort key. Unlike the other managers, it creates views
 * without a reference to itself and declares no custom event mapping.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.mapbox.geojson.Point
import nz.prilavia.at.atmobile.extensions.toPointGeometry

/**
 * Manages displaying of poly lines on the map
 */
class ATMPolylineManager(callerContext: ReactApplicationContext) : ATMAbstractViewManager<ATMPolyline>(callerContext, ATMPolylineManager.LOG_TAG, REACT_CLASS) {

    companion object {
        const val REACT_CLASS = "ATMPolyline"
        const val LOG_TAG = "ATMPolylineManager"
    }

    /**
     * New line creation
     */
    override fun createViewInstance(context: ThemedReactContext): ATMPolyline {
        Log.d(LOG_TAG, "Creating a new view instance")
        return ATMPolyline(context)
    }

    /**
     * Fill line with points
     */
    @ReactProp(name = "coordinates")
    fun setCoordinates(polyline: ATMPolyline, array: ReadableArray) {

        Log.d(LOG_TAG, "Setting ${array.size()} new coordinates")

        val points = ArrayList<Point>()
        // Entries that yield no geometry are skipped while order is kept, so five entries with one
        // invalid give a four-point line.
        for (i in 0 until array.size()) {
            val point = array.getMap(i)
            val geometry = point.toPointGeometry()
            if (geometry != null) {
                points.add(geometry)
            }
        }

        // The whole list replaces the line's points on every update.
        polyline.setPoints(points)

    }

    /**
     * Set layer identifier
     */
    @ReactProp(name = "layerId")
    fun setLayerId(polyline: ATMPolyline, value: String) {
        Log.d(LOG_TAG, "Setting new layer id: $value")
        polyline.setLayerId(value)
    }

    /**
     * Line cap
     */
    @ReactProp(name = "lineCap")
    fun setLineCap(polyline: ATMPolyline, value: String?) {
        // React Native passes null when the prop is removed, and the view then keeps its last cap.
        if (value != null) {
            Log.d(LOG_TAG, "Setting new line cap: $value")
            polyline.setLineCap(value)
        }
    }

    /**
     * Polyline color
     */
    @ReactProp(name = "lineColor")
    fun setLineColor(polyline: ATMPolyline, value: String?) {
        // A removed color arrives as null and is ignored, so the previous color stays.
        if (value != null) {
            Log.d(LOG_TAG, "Setting new line color: $value")
            polyline.setLineColor(value)
        }
    }

    /**
     * Line dash array
     */
    @ReactProp(name = "lineDashArray")
    fun setLineDashArray(polyline: ATMPolyline, array: ReadableArray?) {
        if (array != null) {
            Log.d(LOG_TAG, "Setting new line dash array: $array")
            val dashes = ArrayList<Double>()
            for (i in 0 until array.size()) {
                // Each element is read as a double, e.g. [2, 1] becomes [2.0, 1.0], and the values
                // are passed on as given.
                dashes.add(array.getDouble(i))
            }
            polyline.setLineDashArray(dashes)
        }
    }

    /**
     * Line join
     */
    @ReactProp(name = "lineJoin")
    fun setLineJoin(polyline: ATMPolyline, value: String?) {
        // A null join is skipped like the other string props, leaving the earlier join in force.
        if (value != null) {
            Log.d(LOG_TAG, "Setting new line join: $value")
            polyline.setLineJoin(value)
        }
    }

    /**
     * Polyline width
     */
    @ReactProp(name = "lineWidth")
    fun setLineWidth(polyline: ATMPolyline, value: Double) {
        // When the prop is absent or removed, React Native passes the @ReactProp default of 0.0,
        // which is forwarded too.
        Log.d(LOG_TAG, "Setting new line width: $value")
        polyline.setLineWidth(value)
    }

    /**
     * Line sort key
     */
    @ReactProp(name = "zIndex")
    fun setLineSortKey(polyline: ATMPolyline, value: Double) {
        Log.d(LOG_TAG, "Setting new z-index (line sort key): $value")
        // In Mapbox, lines with higher sort keys are drawn above those with lower ones, which is
        // how zIndex orders overlapping lines.
        polyline.setLineSortKey(value)
    }

}
