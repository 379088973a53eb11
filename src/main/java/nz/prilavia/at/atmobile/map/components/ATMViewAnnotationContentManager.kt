/*
 * Registers ATMViewAnnotationContent with React Native under the name "ATMViewAnnotationContent"
 * and creates a fresh instance for each use; it declares no props, so all behaviour comes from the
 * view class itself.
 */
package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager

class ATMViewAnnotationContentManager: ViewGroupManager<ATMViewAnnotationContent>() {

    companion object {
        const val LOG_TAG = "ATMViewAnnotationContentManager"
        const val REACT_CLASS = "ATMViewAnnotationContent"
    }

    override fun createViewInstance(context: ThemedReactContext): ATMViewAnnotationContent {
        Log.d(LOG_TAG, "Creating a new view instance")
        return ATMViewAnnotationContent(context)
    }

    override fun getName(): String = REACT_CLASS
}
