/*
 * Pairs map coordinate bounds with optional edge padding, printable as one bracketed string.
 */
package nz.prilavia.at.atmobile.map.types

import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.EdgeInsets

class CameraRegion
(
  val coordinateBounds: CoordinateBounds,
  val padding: EdgeInsets?
) {
  override fun toString(): String {
    return "[bounds: $coordinateBounds, padding: $padding]"
  }
}
