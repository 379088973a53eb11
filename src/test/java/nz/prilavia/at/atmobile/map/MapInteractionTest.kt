/*
 * Exercises touch and location input on a mounted map through MapHost. mount places the camera at
 * -36.8485, 174.7633, zoom 16, merges any extra props and clears the events mounting produced, so
 * each test sees only what its own gestures send. Assertions read host.events, whose entries carry
 * a tag, an event name and a payload. point() turns a payload's latitude and longitude into a
 * Point.
 */
package nz.prilavia.at.atmobile.map

import android.location.Location
import android.location.LocationManager
import android.view.View
import com.facebook.react.bridge.ReadableMap
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.locationcomponent.location
import nz.prilavia.at.atmobile.MapHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapInteractionTest {
  private val host = MapHost()
  private val lat = -36.8485
  private val lng = 174.7633
  private val at = mapOf("latitude" to lat, "longitude" to lng)

  private fun mount(props: Map<String, Any?> = emptyMap()) =
    host.mountMap(mapOf("initialCamera" to mapOf("center" to at, "zoom" to 16.0)) + props).also { host.events.clear() }

  /**
   * GeoJSON order: longitude first, latitude second.
   */
  private fun ReadableMap.point() = Point.fromLngLat(getDouble("longitude"), getDouble("latitude"))

  @Test
  fun panSendsMoveStartThenMoveEndWithTheNewCamera() { // J5
    val map = mount()
    host.drag(map, 500f, 600f, 200f, 500f)
    // distinct() collapses repeats, so several end events still pass, but an end before the first
    // start fails.
    assertEquals(listOf("map.move.start.change", "map.move.end.change"),
      host.events.map { it.name }.filter { it.startsWith("map.move") }.distinct())
    // A gesture's move start carries an empty payload, unlike command-driven moves, which carry a
    // commandId.
    assertTrue(host.named("map.move.start.change").single().let { (it.payload as ReadableMap).toHashMap().isEmpty() })
    val end = host.named("map.move.end.change").last().payload as ReadableMap
    // The last end event reports where the camera settled, not an intermediate position.
    assertEquals(map.mapboxMap.cameraState.center, end.point())
    // The finger goes from (500, 600) to (200, 500), which is 300 px left and 100 px up. The
    // content follows it, so the centre moves east and south: longitude grows and latitude falls.
    assertTrue(end.getDouble("longitude") > lng && end.getDouble("latitude") < lat) // dragged left and up
  }

  @Test
  fun oneTapReachesEveryTappableLayer() { // J5
    val map = mount()
    // Shared by the circle and pin layers. Key and colour are what a stop circle needs.
    val point = at + mapOf("key" to "7001", "color" to "#0077CC")
    val children = listOf(
      "ATMStopCircles" to mapOf("prefixId" to "c", "features" to listOf(point)),
      "ATMStopMarkers" to mapOf("features" to listOf(at + mapOf(
        "stopId" to "7001", "stopCode" to "7001", "stopName" to "Britomart", "stopType" to "bus"))),
      "ATMPinMarkers" to mapOf("prefixId" to "p", "features" to listOf(point + mapOf("id" to "car", "type" to "car"))),
      "ATMTopupLocations" to mapOf("features" to """{"type":"FeatureCollection","features":[{"type":"Feature",
        "geometry":{"type":"Point","coordinates":[$lng,$lat]},"properties":{"icon":"topup"}}]}"""),
    ).mapIndexed { i, (name, props) -> host.create<View>(name, props).also { host.addChild("ATMMapView", map, it, i) } }
    // All four features sit at the same coordinate, so one tap at its pixel hits every layer.
    val pixel = map.mapboxMap.pixelForCoordinate(Point.fromLngLat(lng, lat))
    host.events.clear()
    host.tap(map, pixel.x.toFloat(), pixel.y.toFloat())
    // Keeps only events from the children that carry a payload. associate keeps the last name per
    // tag.
    val clicks = host.events.filter { it.tag != map.id && it.payload != null }.associate { it.tag to it.name }
    // Both stop layers send stop.click; the pin and top-up layers send their own names.
    assertEquals(children.map { it.id }.zip(listOf("stop.click", "stop.click", "pin.marker.click", "topup.location.click")).toMap(), clicks)
  }

  @Test
  fun userLocationPuckAndMovesOverTenMetres() { // J6
    val map = mount(mapOf("showsUserLocation" to true))
    val style = map.mapboxMap.style!!
    // Turning the prop on enables the location component and adds its indicator layer to the
    // style.
    assertTrue(map.location.enabled && style.styleLayerExists("mapbox-location-indicator-layer"))
    val manager = host.activity.getSystemService(LocationManager::class.java)
    fun fix(dLat: Double) {
      shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat + dLat; longitude = lng })
      host.idle()
    }
    // first fix; ~3 m (not sent); ~11 m from the reported fix but ~8 m from the last one (sent)
    listOf(0.0, 0.00003, 0.0001).forEach { fix(it) }
    // In latitude, 0.00003° is about 3.3 m and 0.0001° about 11.1 m. The third fix is compared
    // with the first, reported fix rather than the second one, so it is sent although it is only
    // about 7.8 m from the fix before.
    assertEquals(listOf(Point.fromLngLat(lng, lat), Point.fromLngLat(lng, lat + 0.0001)),
      host.named("map.user.location.change").map { (it.payload as ReadableMap).point() })

    // Turning the prop off stops reporting. The next fix moves 0.01°, about 1.1 km, yet no third
    // event arrives.
    host.update("ATMMapView", map, mapOf("showsUserLocation" to false))
    fix(0.01)
    // The indicator layer leaves the style along with the component.
    assertFalse(map.location.enabled || style.styleLayerExists("mapbox-location-indicator-layer"))
    assertEquals(2, host.named("map.user.location.change").size)
  }
}
