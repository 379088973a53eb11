/*
 * Click on a top-up location, sent as topup.location.click with the tapped feature as payload.
 */
package nz.prilavia.at.atmobile.map.events

import com.mapbox.geojson.Feature

class TopupLocationClickEvent(feature: Feature?) : AbstractClickEvent(feature) {
    override fun getKey(): String {
        return TopupLocationClickEvent.key
    }

    companion object {
        const val key = "topup.location.click"
    }
}
