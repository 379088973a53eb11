/*
 * Sends a geographic point to JavaScript under map.coordinate, as latitude and longitude. It also
 * carries a commandId when one is given.
 */
package nz.prilavia.at.atmobile.map.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.mapbox.geojson.Point

class MapCoordinateEvent(
        coordinates: Point,
        commandId: String?,
) : IEvent {
    private val _params = Arguments.createMap()

    init {
        _params.putDouble("latitude", coordinates.latitude())
        _params.putDouble("longitude", coordinates.longitude())
        // When no id is given, commandId is left out of the map instead of being sent as null.
        if (commandId != null) {
            _params.putString("commandId", commandId)
        }
    }

    override fun getKey(): String {
        return key
    }

    override fun getParams(): WritableMap {
        return _params
    }

    companion object {
        const val key = "map.coordinate"
    }
}
