/*
 * Click on a point annotation, sent as point.annotation.click with the tapped feature as payload.
 */
package nz.prilavia.at.atmobile.map.events

import com.mapbox.geojson.Feature

class PointAnnotationClickEvent(feature: Feature?) : AbstractClickEvent(feature) {
    override fun getKey(): String {
        return PointAnnotationClickEvent.key
    }

    companion object {
        const val key = "point.annotation.click"
    }
}
