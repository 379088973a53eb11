/*
 * Click on a pin marker, sent as pin.marker.click with the tapped feature as payload.
 */
package nz.prilavia.at.atmobile.map.events

import com.mapbox.geojson.Feature

class PinMarkerClickEvent(feature: Feature?) : AbstractClickEvent(feature) {
    override fun getKey(): String {
        return PinMarkerClickEvent.key
    }

    companion object {
        const val key = "pin.marker.click"
    }
}
