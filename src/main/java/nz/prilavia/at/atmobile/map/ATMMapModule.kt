/*
 * Registers a React Native native module that declares no methods of its own, only the name
 * ATMMapModule by which JavaScript finds it.
 */
package nz.prilavia.at.atmobile.map

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * This is the actual map module handler
 */
internal class ATMMapModule internal constructor(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return REACT_CLASS
    }
    companion object {
        internal const val REACT_CLASS = "ATMMapModule"
    }
}
