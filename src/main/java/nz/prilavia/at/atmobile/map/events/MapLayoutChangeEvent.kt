/*
 * Reports the map view's layout rectangle to JavaScript. Each pixel edge is divided by scale to
 * get density-independent units.
 */
package nz.prilavia.at.atmobile.map.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class MapLayoutChangeEvent(left: Int, top: Int, right: Int, bottom: Int, scale: Float) : IEvent {

    private val _params = Arguments.createMap()

    init {
        val layout = Arguments.createMap()
        val xValue = left / scale
        val yValue = top / scale
        // Size is taken from the scaled edges before truncation. For example, top 30, bottom 2000
        // and scale 2.75 give 727.27 - 10.91 = 716.36, which becomes 716.
        layout.putInt("height", ((bottom / scale) - yValue).toInt())
        layout.putInt("width", ((right / scale) - xValue).toInt())
        layout.putInt("x", xValue.toInt())
        layout.putInt("y", yValue.toInt())

        _params.putMap("layout", layout)
    }

    override fun getKey(): String {
        return key
    }

    override fun getParams(): WritableMap? {
        return _params
    }

    companion object {
        const val key = "map.layout.change"
    }
}
