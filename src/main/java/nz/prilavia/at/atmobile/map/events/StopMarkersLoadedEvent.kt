/*
 * Signal with no data, sent as stop.markers.load. getParams returns null, so JavaScript receives
 * the event without a payload.
 */
package nz.prilavia.at.atmobile.map.events

import com.facebook.react.bridge.WritableMap

class StopMarkersLoadedEvent : IEvent {
    override fun getKey(): String {
        return key
    }

    override fun getParams(): WritableMap? {
        return null
    }

    companion object {
        const val key = "stop.markers.load"
    }
}
