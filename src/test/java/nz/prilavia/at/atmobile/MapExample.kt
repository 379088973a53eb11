package nz.prilavia.at.atmobile

import com.mapbox.geojson.Point
import com.mapbox.maps.ScreenCoordinate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, as a React Native app uses it: the host registers ATMMapPackage, a JS screen mounts a
 * map with stop circles and pin markers, a user taps a stop, and JS asks where a screen point lies.
 * Every event that JS receives is printed. Run: mvn -q test -Dtest=MapExample
 */
@RunWith(RobolectricTestRunner::class)
class MapExample {
  @Test
  fun run() {
    val host = MapHost(print = true)
    println("native modules: ${host.modules.map { it.name }}")
    println("view managers: ${host.managers.keys}")

    val center = mapOf("latitude" to -36.8485, "longitude" to 174.7633)
    val map = host.mountMap(mapOf("initialCamera" to mapOf("center" to center, "zoom" to 15.0)))

    val circles = host.create<android.view.View>("ATMStopCircles", mapOf(
      "prefixId" to "example",
      "features" to listOf(
        mapOf("key" to "stop-7001", "color" to "#0077CC", "latitude" to -36.8485, "longitude" to 174.7633),
        mapOf("key" to "stop-7002", "color" to "#CC3300", "latitude" to -36.8460, "longitude" to 174.7660),
      ),
    ))
    host.addChild("ATMMapView", map, circles, 0)
    val pins = host.create<android.view.View>("ATMPinMarkers", mapOf(
      "prefixId" to "example",
      "features" to listOf(
        mapOf("key" to "car-1", "id" to "car-1", "type" to "car", "color" to "#008000",
          "latitude" to -36.8500, "longitude" to 174.7600),
      ),
    ))
    host.addChild("ATMMapView", map, pins, 1)

    val stop: ScreenCoordinate = map.mapboxMap.pixelForCoordinate(Point.fromLngLat(174.7660, -36.8460))
    println("tapping stop-7002 at pixel (${stop.x.toInt()}, ${stop.y.toInt()})")
    host.tap(map, stop.x.toFloat(), stop.y.toFloat())

    host.command(map, "getMapCoordinate", mapOf("x" to 180, "y" to 320), "where-1")
    println("JS received ${host.events.size} events")
  }
}
