/*
 * Contract for events sent to JavaScript: a key used for routing and an optional payload map.
 */
package nz.prilavia.at.atmobile.map.events

import com.facebook.react.bridge.WritableMap

interface IEvent {
    fun getKey(): String

    fun getParams(): WritableMap?
}
