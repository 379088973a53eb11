/*
 * Signals the start of a map move under map.move.start.change. The payload stays empty unless a
 * commandId is given.
 */
package nz.prilavia.at.atmobile.map.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class MapMoveStartEvent(
        commandId: String?,
) : IEvent {
    private val _params = Arguments.createMap()

    init {
        if (commandId != null) {
            _params.putString("commandId", commandId)
        }
    }

    override fun getKey(): String {
        return MapMoveStartEvent.key
    }

    override fun getParams(): WritableMap {
        return _params
    }

    companion object {
        const val key = "map.move.start.change"
    }
}
