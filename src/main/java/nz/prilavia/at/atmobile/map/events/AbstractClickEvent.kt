/*
 * Base for feature click events. The tapped GeoJSON feature is converted once, at construction,
 * and returned as the payload; a null feature gives null params.
 */
package nz.prilavia.at.atmobile.map.events

import com.facebook.react.bridge.WritableMap
import com.mapbox.geojson.Feature

import nz.prilavia.at.atmobile.utils.ATMGeoJSONUtils

abstract class AbstractClickEvent(feature: Feature?) : IEvent {
    private val _params: WritableMap? = feature?.let { ATMGeoJSONUtils.fromFeature(it) }

    override fun getParams(): WritableMap? {
        return _params
    }
}
