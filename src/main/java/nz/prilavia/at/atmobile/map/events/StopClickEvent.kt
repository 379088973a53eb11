/*
 * Click on a stop, sent as stop.click with the tapped feature as payload.
 */
package nz.prilavia.at.atmobile.map.events

import com.mapbox.geojson.Feature

class StopClickEvent(feature: Feature?) : AbstractClickEvent(feature) {
    override fun getKey(): String {
        return key
    }

    companion object {
        const val key = "stop.click"
    }
}
