/*
 * Base view manager that sends events from native map views to JavaScript. Subclasses list each
 * event key with its JS handler name in customEvents. The export method wraps every pair as a
 * direct-event registration. sendEvent then sends an IEvent by its key to the view with the given
 * id.
 */
package nz.prilavia.at.atmobile.map.events

import android.util.Log
import android.view.ViewGroup

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.events.RCTEventEmitter

abstract class AbstractEventEmitter<T : ViewGroup?>(
        val reactApplicationContext: ReactApplicationContext,
        private val LOG_TAG: String,
) : ViewGroupManager<T>() {
    /**
     * The key sent should be one of the keys from customEvents; otherwise React Native has no
     * registration name to route it to.
     */
    fun sendEvent(viewId: Int, event: IEvent) {
        Log.d(LOG_TAG, "Sending event ${event.getKey()}")
        reactApplicationContext
            .getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(viewId, event.getKey(), event.getParams())
    }

    abstract fun customEvents(): Map<String, String>?

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        val events = customEvents()
        // For example, "stop.click" paired with "onStopClick" becomes {"stop.click":
        // {"registrationName": "onStopClick"}}; a null from customEvents exports an empty map.
        var bubblingEvents: MutableMap<String, Any> = HashMap()
        events?.forEach { item ->
            bubblingEvents[item.key] = MapBuilder.of("registrationName", item.value)
        }
        return bubblingEvents
    }
}
