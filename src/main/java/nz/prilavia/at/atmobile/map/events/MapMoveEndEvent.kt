/*
 * Camera state sent to JavaScript under map.move.end.change. The payload has the same shape as
 * MapLoadedEvent: the centre, the northeast and southwest corner maps, and the zoom. It also has a
 * commandId when one is given, the same field that MapMoveStartEvent carries.
 */
package nz.prilavia.at.atmobile.map.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.mapbox.maps.CameraState
import com.mapbox.maps.CoordinateBounds

class MapMoveEndEvent(
        cameraState: CameraState,
        bounds: CoordinateBounds,
        commandId: String?,
) : IEvent {

    private val _params = Arguments.createMap()

    init {
        _params.putDouble("latitude", cameraState.center.latitude())
        _params.putDouble("longitude", cameraState.center.longitude())

        // The corners are nested maps, so they don't clash with the top-level latitude and
        // longitude of the centre.
        val northeast = Arguments.createMap()
        northeast.putDouble("latitude", bounds.northeast.latitude())
        northeast.putDouble("longitude", bounds.northeast.longitude())
        _params.putMap("northeast", northeast)

        val southwest = Arguments.createMap()
        southwest.putDouble("latitude", bounds.southwest.latitude())
        southwest.putDouble("longitude", bounds.southwest.longitude())
        _params.putMap("southwest", southwest)

        _params.putDouble("zoom", cameraState.zoom)

        // When no id is given, the field is left out rather than set to null.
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
        const val key = "map.move.end.change"
    }
}
