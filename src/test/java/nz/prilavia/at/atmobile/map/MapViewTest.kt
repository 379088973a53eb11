/*
 * Covers the map view itself through MapHost and ATMMapViewManager: setup from props, the first
 * layout and load events, commands that reply in dp and echo a commandId, child order with its
 * style layers, and the lifecycle. Many expected numbers follow from density 2: pixel values from
 * the map are halved before they reach JS, and dp props are doubled on the way in. create builds a
 * view without attaching it, attach makes it the activity's content, and mountMap returns a map
 * already mounted. payloads flattens readable maps and arrays so they compare with mapOf literals.
 */
package nz.prilavia.at.atmobile.map

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.mapbox.geojson.Point
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.createDefault2DPuck
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.scalebar.scalebar
import nz.prilavia.at.atmobile.MapHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MapViewTest {
  private val center = mapOf("latitude" to -36.8485, "longitude" to 174.7633)
  private val target = mapOf("latitude" to -36.9, "longitude" to 174.8)
  private val bounds = mapOf(
    "northeast" to mapOf("latitude" to -36.84, "longitude" to 174.78),
    "southwest" to mapOf("latitude" to -36.86, "longitude" to 174.75),
  )
  private val host = MapHost()
  /**
   * Looked up from the host's manager map on each use and cast. Commands and child calls go
   * straight through it.
   */
  private val manager get() = host.managers.getValue("ATMMapView") as ATMMapViewManager

  private fun camera(at: Map<String, Double> = center, zoom: Double = 15.0) = mapOf("center" to at, "zoom" to zoom)

  private fun attach(map: ATMMapView) {
    host.activity.setContentView(map, ViewGroup.LayoutParams(-1, -1))
    host.idle()
  }

  /**
   * Recurses, so nested values such as northeast and southwest also become plain maps.
   */
  private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap().mapValues { plain(it.value) }
    is ReadableArray -> value.toArrayList().map { plain(it) }
    else -> value
  }

  @Suppress("UNCHECKED_CAST")
  private fun payloads(name: String) = host.named(name).map { plain(it.payload) as Map<String, Any?> }

  /**
   * Accepts either a Point or a latitude/longitude map and compares each to within 1e-6 degrees.
   */
  private fun assertAt(expected: Map<String, Double>, actual: Any?) {
    val (lat, lng) = if (actual is Point) actual.latitude() to actual.longitude()
    else (actual as Map<*, *>).let { it["latitude"] as Double to it["longitude"] as Double }
    assertEquals(expected.getValue("latitude"), lat, 1e-6)
    assertEquals(expected.getValue("longitude"), lng, 1e-6)
  }

  private fun ll(point: Point) = mapOf("latitude" to point.latitude(), "longitude" to point.longitude())

  /** J3 */
  @Test
  fun mapIsSetUpJumpsToItsInitialCameraAndReportsLayoutAndLoad() {
    val map = host.create<ATMMapView>("ATMMapView", mapOf("initialCamera" to camera()))
    // Before attaching, the map is already set up: texture-view rendering, the configured style
    // URI, no pitch, rotation or scale bar, and a default 2D puck with bearing.
    assertTrue(map.mapInitOptions.textureView)
    assertEquals("mapbox://styles/example-account/YOUR_STYLE_ID", map.mapInitOptions.styleUri)
    assertFalse(map.gestures.pitchEnabled || map.gestures.rotateEnabled || map.scalebar.enabled)
    assertEquals(createDefault2DPuck(true), map.location.locationPuck)
    // The initial camera is applied at creation, before any layout.
    assertAt(center, map.mapboxMap.cameraState.center)
    assertEquals(15.0, map.mapboxMap.cameraState.zoom, 0.0)

    attach(map)
    // On attaching, the events arrive in this order: the layout change, the end of the initial
    // camera move, then load.
    assertEquals(listOf("map.layout.change", "map.move.end.change", "map.loaded"), host.events.map { it.name })
    // Values are in dp: the width of 720 px at density 2 gives 360.0, and the height is likewise
    // halved.
    val layout = mapOf("x" to 0.0, "y" to 0.0, "width" to 360.0, "height" to map.height / 2.0)
    assertEquals(mapOf("layout" to layout), payloads("map.layout.change").single())
    // The initial jump is not a command, so its end event has no commandId.
    assertFalse("commandId" in payloads("map.move.end.change").single())
    val loaded = payloads("map.loaded").single()
    assertEquals(setOf("latitude", "longitude", "northeast", "southwest", "zoom"), loaded.keys)
    assertAt(center, loaded)
    assertEquals(15.0, loaded["zoom"])
    val mapboxMap = map.mapboxMap
    // The loaded bounds are the map's corners: northeast from the top-right pixel (width, 0) and
    // southwest from the bottom-left pixel (0, height).
    assertAt(ll(mapboxMap.coordinateForPixel(ScreenCoordinate(map.width.toDouble(), 0.0))), loaded["northeast"])
    assertAt(ll(mapboxMap.coordinateForPixel(ScreenCoordinate(0.0, map.height.toDouble()))), loaded["southwest"])

    // Tapping attribution right after load shows a dialog.
    map.attribution.button.performClick()
    assertTrue(ShadowAlertDialog.getLatestAlertDialog()!!.isShowing)
  }

  /** J4 */
  @Test
  fun commandsReplyInDpAndAnimateWithTheirCommandId() {
    val map = host.mountMap(mapOf("initialCamera" to camera()))
    host.events.clear()
    // The centre of the map in dp: x is 360 / 2 = 180, and y is half the dp height, i.e.
    // map.height / 4 in px.
    val middle = mapOf("x" to 180.0, "y" to map.height / 4.0)
    // The centre point maps back to the camera centre, and the commandId "c1" comes back in the
    // reply.
    host.command(map, "getMapCoordinate", middle, "c1")
    val coordinate = payloads("map.coordinate").single()
    assertAt(center, coordinate)
    assertEquals("c1", coordinate["commandId"])
    host.command(map, "getScreenCoordinate", center, "c2")
    // The reverse command returns the same dp point with "c2" added.
    assertEquals(middle + ("commandId" to "c2"), payloads("map.screen.coordinate").single())

    // Built as a JS array of [camera, options] and passed to receiveCommand directly, so the
    // animator can be checked before the host idles.
    val args = MapHost.js(listOf(camera(target, 12.0), mapOf("commandId" to "a1", "duration" to 300)))
    manager.receiveCommand(map, "animateToCamera", args as JavaOnlyArray)
    // A duration of 300 in the options becomes a 300 ms animator.
    assertEquals(300L, map.mapboxMap.cameraAnimator!!.duration)
    host.idle()
    // An animation's start event carries only its commandId.
    assertEquals(listOf(mapOf("commandId" to "a1")), payloads("map.move.start.change"))
    val end = payloads("map.move.end.change").single()
    assertEquals("a1", end["commandId"])
    assertEquals(12.0, end["zoom"])
    assertAt(target, end)
    assertAt(target, map.mapboxMap.cameraState.center)

    host.events.clear()
    // A region command fits the bounds and reports the visible region that results.
    host.command(map, "animateToCameraRegion", mapOf("bounds" to bounds), mapOf("commandId" to "a2"))
    assertEquals(listOf(mapOf("commandId" to "a2")), payloads("map.move.start.change"))
    val fit = payloads("map.move.end.change").single()
    assertEquals("a2", fit["commandId"])
    val ne = fit["northeast"] as Map<*, *>
    val sw = fit["southwest"] as Map<*, *>
    assertEquals(174.78, ne["longitude"] as Double, 1e-6)
    assertEquals(174.75, sw["longitude"] as Double, 1e-6)
    // The fit fills the width exactly, so the longitudes match the bounds, while the visible
    // latitudes reach past them on both sides.
    assertTrue((ne["latitude"] as Double) > -36.84 && (sw["latitude"] as Double) < -36.86)
  }

  /** J7, with out-of-range positions */
  @Test
  fun childrenKeepTheirOrderAndTheirLayers() {
    val map = host.mountMap(mapOf("initialCamera" to camera()))
    val (a, b, c) = listOf("a", "b", "c").map {
      host.create<View>("ATMPolyline", mapOf("layerId" to "line-$it", "coordinates" to listOf(center, target)))
    }
    // Adding b at index 1 goes before c, giving a, b, c.
    host.addChild("ATMMapView", map, a, 0)
    host.addChild("ATMMapView", map, c, 1)
    host.addChild("ATMMapView", map, b, 1)
    fun children() = (0 until manager.getChildCount(map)).map { manager.getChildAt(map, it) }
    // Sorted, so this checks which line layers exist, not how they are stacked.
    fun lines() = map.mapboxMap.style!!.styleLayers.filter { it.startsWith("line-") }.sorted()
    assertEquals(listOf(a, b, c), children())
    assertEquals(listOf("line-a", "line-b", "line-c"), lines())

    manager.removeViewAt(map, 1)
    // Index 5 is past the end. The call changes nothing, and getChildAt(5) gives null.
    manager.removeViewAt(map, 5)
    assertNull(manager.getChildAt(map, 5))
    assertEquals(listOf(a, c), children())
    assertEquals(listOf("line-a", "line-c"), lines())
    manager.removeView(map, a)
    assertEquals(listOf(c), children())
    assertEquals(listOf("line-c"), lines())

    host.addChild("ATMMapView", map, b, 0)
    // Dropping the view removes every child and its layer, including b, which was re-added just
    // before.
    manager.onDropViewInstance(map)
    assertEquals(0, manager.getChildCount(map))
    assertEquals(emptyList<String>(), lines())
  }

  /** J8 */
  @Test
  fun lifecycleFollowsAttachDetachAndDrop() {
    val map = host.mountMap(emptyMap())
    fun state() = ViewTreeLifecycleOwner.get(map)!!.lifecycle.currentState
    // Once mounted, the lifecycle stands at STARTED. Detaching keeps it there, re-attaching moves
    // it to RESUMED, and only dropping the view destroys it.
    assertEquals(State.STARTED, state())
    val root = map.parent as ViewGroup
    root.removeView(map)
    assertEquals(State.STARTED, state())
    root.addView(map)
    assertEquals(State.RESUMED, state())
    root.removeView(map)
    assertEquals(State.STARTED, state())
    manager.onDropViewInstance(map)
    assertEquals(State.DESTROYED, state())
  }

  @Test
  fun firstInitialCameraWinsOverLaterCameraAndRegion() {
    val map = host.create<ATMMapView>("ATMMapView", mapOf("initialCamera" to camera()))
    // Once a first initial camera has been applied, later initialCamera and initialCameraRegion
    // props are ignored, even before attaching.
    host.update("ATMMapView", map, mapOf("initialCamera" to camera(target, 10.0)))
    host.update("ATMMapView", map, mapOf("initialCameraRegion" to mapOf("bounds" to bounds)))
    assertAt(center, map.mapboxMap.cameraState.center)
    assertEquals(15.0, map.mapboxMap.cameraState.zoom, 0.0)
    attach(map)
    assertAt(center, payloads("map.loaded").single())
    assertEquals(15.0, payloads("map.loaded").single()["zoom"])
  }

  @Test
  fun initialRegionFitsItsBoundsInsidePaddingScaledByDensity() {
    // Padding is in dp. At density 2, top 10, left 20, bottom 30 and right 40 become the px insets
    // 20, 40, 60 and 80.
    val padding = mapOf("top" to 10, "left" to 20, "bottom" to 30, "right" to 40)
    val map = host.mountMap(mapOf("initialCameraRegion" to mapOf("bounds" to bounds, "padding" to padding)))
    val mapboxMap = map.mapboxMap
    assertEquals(EdgeInsets(20.0, 40.0, 60.0, 80.0), mapboxMap.cameraState.padding)
    val ne = mapboxMap.pixelForCoordinate(Point.fromLngLat(174.78, -36.84))
    val sw = mapboxMap.pixelForCoordinate(Point.fromLngLat(174.75, -36.86))
    // Horizontally the bounds fill the padded box exactly: the east edge lands at width − 80 px
    // and the west edge at 40 px. Vertically they fit inside with room to spare.
    assertEquals(map.width - 80.0, ne.x, 1e-6)
    assertEquals(40.0, sw.x, 1e-6)
    assertTrue(ne.y > 40.0 && sw.y < map.height - 60.0)
    // Starting from a region still sends exactly one load event.
    assertEquals(1, host.named("map.loaded").size)
  }

  @Test
  fun commandsWithoutUsableFirstArgumentOrUnknownNameSendNothing() {
    val map = host.mountMap(mapOf("initialCamera" to camera()))
    host.events.clear()
    // Without a commandId argument, the commands still reply, just without that field.
    host.command(map, "getMapCoordinate", mapOf("x" to 0, "y" to 0))
    host.command(map, "getScreenCoordinate", center)
    assertEquals(2, host.events.size)
    assertFalse(host.events.any { "commandId" in (plain(it.payload) as Map<*, *>) })

    host.events.clear()
    val before = map.mapboxMap.cameraState
    val id = mapOf("commandId" to "x")
    // Each of these calls lacks something: a null point, a non-numeric x, a missing longitude, a
    // null camera, bounds without a southwest corner, or a command name the manager does not know.
    host.command(map, "getMapCoordinate", null, "x")
    host.command(map, "getMapCoordinate", mapOf("x" to "left", "y" to 1), "x")
    host.command(map, "getScreenCoordinate", mapOf("latitude" to -36.0), "x")
    host.command(map, "animateToCamera", null, id)
    host.command(map, "animateToCameraRegion", mapOf("bounds" to mapOf("northeast" to center)), id)
    host.command(map, "zoomIn", camera(target), id)
    // None of them sends an event or moves the camera, even though each carries a commandId.
    assertEquals(emptyList<Any>(), host.events)
    assertEquals(before, map.mapboxMap.cameraState)
  }
}
