package nz.prilavia.at.atmobile.map

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * This is the helper interface for working with local lifecycle
 * events for map views, to ensure that the Mapbox specific
 * lifecycle events are not sent globally.
 */
interface ATMMapViewLifecycleOwner : LifecycleOwner {
    /**
     * The map view gets its lifecycle state only from events passed in here, not from the host
     * activity's lifecycle.
     */
    fun handleLifecycleEvent(event: Lifecycle.Event)
}
