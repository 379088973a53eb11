/*
 * Sends the user's new location to JavaScript under map.user.location.change, as latitude and
 * longitude. The map is filled once at construction, and the same map is returned on every call.
 */
package nz.prilavia.at.atmobile.map.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.mapbox.geojson.Point

class MapUserLocationChangeEvent(
        location: Point,
) : IEvent {
    private val _params = Arguments.createMap()

    init {
        _params.putDouble("latitude", location.latitude())
        _params.putDouble("longitude", location.longitude())
    }

    override fun getKey(): String {
        return MapUserLocationChangeEvent.key
    }

    override fun getParams(): WritableMap {
        return _params
    }

    companion object {
        const val key = "map.user.location.change"
    }
}
