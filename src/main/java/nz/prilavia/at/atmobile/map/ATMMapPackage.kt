/*
 * Collects the map's native pieces so React Native can register them in one step: two native
 * modules and thirteen view managers. React Native calls createNativeModules and
 * createViewManagers with the application context, and each call builds fresh instances. Most
 * managers receive that context, while the images, journey markers, route labels and both view
 * annotation managers take no constructor arguments.
 */
package nz.prilavia.at.atmobile.map

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import nz.prilavia.at.atmobile.RNLocationServicesMonitorModule
import nz.prilavia.at.atmobile.map.components.ATMFillAreaManager
import nz.prilavia.at.atmobile.map.components.ATMJourneyMarkersManager
import nz.prilavia.at.atmobile.map.components.ATMPinMarkersManager
import nz.prilavia.at.atmobile.map.components.ATMPointAnnotationManager
import nz.prilavia.at.atmobile.map.components.ATMPolylineManager
import nz.prilavia.at.atmobile.map.components.ATMRouteLabelsManager
import nz.prilavia.at.atmobile.map.components.ATMStopCirclesManager
import nz.prilavia.at.atmobile.map.components.ATMStopMarkersManager
import nz.prilavia.at.atmobile.map.components.ATMTopupLocationsManager
import nz.prilavia.at.atmobile.map.components.ATMViewAnnotationContentManager
import nz.prilavia.at.atmobile.map.components.ATMViewAnnotationManager
import nz.prilavia.at.atmobile.map.components.images.ATMImagesManager

class ATMMapPackage : ReactPackage {

    /**
     * The map module and the location services monitor are registered. The list is mutable because
     * the ReactPackage signature returns MutableList.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList() // Java list in Kotlin
        modules.add(ATMMapModule(reactContext))
        // RNLocationServicesMonitorModule comes from the parent package rather than the map
        // package, but it is registered here alongside the map module.
        modules.add(RNLocationServicesMonitorModule(reactContext))
        return modules
    }

    /**
     * Each manager's getName becomes a JavaScript component name, so a new map component stays
     * unusable from JavaScript until its manager is added to this list.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        val managers: MutableList<ViewManager<*, *>> = ArrayList() // Java list in Kotlin
        managers.add(ATMMapViewManager(reactContext))
        managers.add(ATMFillAreaManager(reactContext))
        managers.add(ATMImagesManager())
        managers.add(ATMJourneyMarkersManager())
        managers.add(ATMPinMarkersManager(reactContext))
        managers.add(ATMPointAnnotationManager(reactContext))
        managers.add(ATMPolylineManager(reactContext))
        managers.add(ATMRouteLabelsManager())
        managers.add(ATMStopCirclesManager(reactContext))
        managers.add(ATMStopMarkersManager(reactContext))
        managers.add(ATMTopupLocationsManager(reactContext))
        managers.add(ATMViewAnnotationManager())
        managers.add(ATMViewAnnotationContentManager())
        return managers
    }

}
