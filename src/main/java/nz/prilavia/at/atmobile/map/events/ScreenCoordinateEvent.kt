/*
 * Sends a screen position to JavaScript under map.screen.coordinate. Pixel x and y are divided by
 * scale, so x 540 at scale 3.0 becomes 180.0.
 */
package nz.prilavia.at.atmobile.map.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.mapbox.maps.ScreenCoordinate

class ScreenCoordinateEvent(coordinates: ScreenCoordinate, commandId: String?, scale: Float) :
        IEvent {
    private val _params = Arguments.createMap()

    init {
        _params.putDouble("x", coordinates.x / scale)
        _params.putDouble("y", coordinates.y / scale)
        // commandId is added only when it is not null.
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
        const val key = "map.screen.coordinate"
    }
}
