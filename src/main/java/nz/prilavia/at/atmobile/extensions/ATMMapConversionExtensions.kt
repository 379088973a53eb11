package nz.prilavia.at.atmobile.extensions

import com.facebook.react.bridge.ReadableMap
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.ScreenCoordinate
import nz.prilavia.at.atmobile.map.types.CameraRegion

/**
 * This is the extensions class that manages all the type conversions
 * to and from Mapbox and React Native objects
 */

/**
 * Converts the Map into a Point
 */
fun ReadableMap.toPoint(): Point = Point.fromLngLat(this.getDouble("longitude"), this.getDouble("latitude"))

/**
 * Converts the Map into Coordinate Bounds
 */
fun ReadableMap.toCoordinateBounds(): CoordinateBounds? {
    // Both corners must be present. A missing corner makes the whole bounds null rather than an
    // open-ended box.
    val sw = this.getMap("southwest")?.toPoint()
    val ne = this.getMap("northeast")?.toPoint()
    return if (sw != null && ne != null) {
        CoordinateBounds(sw, ne)
    } else {
        null
    }
}

/**
 * Converts the Map into Edge Insets, scaling each present side and
 * defaulting missing sides to zero
 */
fun ReadableMap.toEdgeInsets(scale: Float): EdgeInsets? {
    // Each present side is multiplied by the scale, so a padding of 10 at density 2.75 becomes
    // 27.5.
    val top = if (this.hasKey("top")) { this.getDouble("top") * scale } else { 0.0 }
    val left = if (this.hasKey("left")) { this.getDouble("left") * scale } else { 0.0 }
    val bottom = if (this.hasKey("bottom")) { this.getDouble("bottom") * scale } else { 0.0 }
    val right = if (this.hasKey("right")) { this.getDouble("right") * scale } else { 0.0 }
    return EdgeInsets(top, left, bottom, right)
}

/**
 * Converts the Map into a Starting Camera
 */
fun ReadableMap.toCamera(scale: Float): CameraOptions {
    val center = this.getMap("center")?.toPoint()
    // A missing padding map falls back to zero insets, so the camera built here always carries
    // padding.
    val padding = this.getMap("padding")?.toEdgeInsets(scale) ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
    // Zoom is only set on the builder when the key exists.
    val zoom = if (this.hasKey("zoom")) { this.getDouble("zoom") } else { null }
    // now create the builder
    val builder = CameraOptions.Builder()
    // set the center
    builder.center(center)
    // set the padding
    builder.padding(padding)
    if (zoom != null) {
        // set the zoom level
        builder.zoom(zoom)
    }
    // return the camera
    return builder.build()
}

/**
 * Converts the Map into a Starting Region
 */
fun ReadableMap.toCameraRegion(scale: Float): CameraRegion? {
    // retrieve the options for the region configuration
    val bounds = this.getMap("bounds")?.toCoordinateBounds()
    // Unlike toCamera, padding stays null here when absent and is handed to CameraRegion as null.
    val padding = this.getMap("padding")?.toEdgeInsets(scale)
    // the region is only available when the bounds were provided
    return if (bounds != null) {
        CameraRegion(bounds, padding)
    } else {
        null
    }
}

/**
 * Converts a React Native Map into a Mapbox Point Geometry
 */
fun ReadableMap.toPointGeometry(): Point? {
    // A missing or non-numeric longitude or latitude throws here. The failure is reported to
    // Crashlytics and null is returned instead of letting the exception escape.
    return try {
        Point.fromLngLat(this.getDouble("longitude"), this.getDouble("latitude"))
    } catch (exception: Exception) {
        Firebase.crashlytics.log("Impossible to create a point from the map: $this")
        Firebase.crashlytics.recordException(exception)
        null
    }
}

/**
 * Converts a React Native Map into a Mapbox Screen Coordinate
 */
fun ReadableMap.toScreenCoordinate(scale: Float): ScreenCoordinate? {
    // x and y are scaled by the density, so x 100 at density 3 gives 300. Failures are reported
    // and return null, as in toPointGeometry.
    return try {
        ScreenCoordinate(this.getDouble("x") * scale, this.getDouble("y") * scale)
    } catch (exception: Exception) {
        Firebase.crashlytics.log("Impossible to create screen coordinate from the map: $this")
        Firebase.crashlytics.recordException(exception)
        null
    }
}
