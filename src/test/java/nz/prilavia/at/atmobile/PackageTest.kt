/*
 * Checks what a fresh MapHost exposes from the package under Robolectric: the two native modules
 * in order, the view managers keyed by JS name, and the direct events each manager exports. It
 * then checks that a system location-providers broadcast arrives in host.events. Each test builds
 * its own host, so nothing carries over between tests.
 */
package nz.prilavia.at.atmobile

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageTest {
  /** J1: the host gets both modules and the 13 managers by JS name, each event under its registrationName. */
  @Test
  fun packageHandsOutModulesAndManagersWithTheirEvents() {
    val host = MapHost()
    // Compared as a list, so the order in which the modules are handed out matters as well as
    // their names.
    assertEquals(listOf("ATMMapModule", "RNLocationServicesMonitorAndroid"), host.modules.map { it.name })
    // Compared as a set of 13 names, so order is free, but any extra or missing manager fails.
    assertEquals(
      setOf("ATMMapView", "ATMFillArea", "ATMImages", "ATMJourneyMarkers", "ATMPinMarkers", "ATMPointAnnotation",
        "ATMPolyline", "ATMRouteLabels", "ATMStopCircles", "ATMStopMarkers", "ATMTopupLocations",
        "ATMViewAnnotation", "ATMViewAnnotationContent"),
      host.managers.keys,
    )
    // Only managers that emit events are listed. Each event name maps to its JS prop; for example,
    // "stop.click" becomes onStopClick on both stop layers.
    val events = mapOf(
      "ATMMapView" to mapOf(
        "map.layout.change" to "onLayoutChange", "map.loaded" to "onLoaded", "map.coordinate" to "onMapCoordinate",
        "map.move.start.change" to "onMoveStart", "map.move.end.change" to "onMoveEnd",
        "map.screen.coordinate" to "onScreenCoordinate", "map.user.location.change" to "onUserLocationChange",
      ),
      "ATMPinMarkers" to mapOf("pin.marker.click" to "onClick"),
      "ATMPointAnnotation" to mapOf("point.annotation.click" to "onClick"),
      "ATMStopCircles" to mapOf("stop.click" to "onStopClick"),
      "ATMStopMarkers" to mapOf("stop.click" to "onStopClick", "stop.markers.load" to "onLoaded"),
      "ATMTopupLocations" to mapOf("topup.location.click" to "onClick"),
    )
    for ((name, names) in events) {
      // Each prop is wrapped as {"registrationName": prop}, the shape React Native reads from
      // exportedCustomDirectEventTypeConstants for direct events.
      val expected = names.mapValues { mapOf("registrationName" to it.value) }
      // The manager name is the assertion message, so a failure says which manager differs.
      // getValue throws if the manager is missing.
      assertEquals(name, expected, host.managers.getValue(name).exportedCustomDirectEventTypeConstants)
    }
  }

  /** J2: Android's providers-changed broadcast reaches JS as a device event without payload. */
  @Test
  fun providersChangedBroadcastReachesJs() {
    val host = MapHost()
    host.activity.applicationContext.sendBroadcast(Intent("android.location.PROVIDERS_CHANGED"))
    host.idle()
    // Tag and payload are both null, so the event is tied to no view and carries no data.
    assertEquals(listOf(JsEvent(null, "LOCATION_PROVIDERS_CHANGED", null)), host.events)
  }
}
