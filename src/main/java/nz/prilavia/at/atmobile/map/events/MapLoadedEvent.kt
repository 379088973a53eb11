/*
 * Snapshot of the camera sent to JavaScript as map.loaded. It holds the camera centre as top-level
 * latitude and longitude, the visible bounds as nested northeast and southwest maps, and the zoom.
 */
package nz.prilavia.at.atmobile.map.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.mapbox.maps.CameraState
import com.mapbox.maps.CoordinateBounds

class MapLoadedEvent(cameraState: CameraState, bounds: CoordinateBounds) : IEvent {
    private val _params = Arguments.createMap()

    init {
        _params.putDouble("latitude", cameraState.center.latitude())
        _params.putDouble("longitude", cameraState.center.longitude())

        // Each corner gets its own nested map, so JavaScript reads values such as
        // northeast.latitude.
        val northeast = Arguments.createMap()
        northeast.putDouble("latitude", bounds.northeast.latitude())
        northeast.putDouble("longitude", bounds.northeast.longitude())
        _params.putMap("northeast", northeast)

        val southwest = Arguments.createMap()
        southwest.putDouble("latitude", bounds.southwest.latitude())
        southwest.putDouble("longitude", bounds.southwest.longitude())
        _params.putMap("southwest", southwest)

        // Zoom comes straight from the camera state, not from the bounds.
        _params.putDouble("zoom", cameraState.zoom)
    }

    override fun getKey(): String {
        return MapLoadedEvent.key
    }

    override fun getParams(): WritableMap {
        return _params
    }

    companion object {
        const val key = "map.loaded"
    }
}
