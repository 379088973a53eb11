/*
 * Checks the conversions the map code rests on, each test feeding bridge maps built by MapHost.js
 * and comparing results. JS maps become camera options, camera regions, screen coordinates and
 * points, scaled by a density argument, or null when a key is missing or mistyped. Event payloads
 * are flattened by plain into Kotlin maps and lists, so a whole payload is compared in one
 * assertion. ConvertUtils and ColorUtils are checked on nested JSON, nulls and bad colour strings.
 */
package nz.prilavia.at.atmobile

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.ScreenCoordinate
import nz.prilavia.at.atmobile.extensions.toCamera
import nz.prilavia.at.atmobile.extensions.toCameraRegion
import nz.prilavia.at.atmobile.extensions.toPointGeometry
import nz.prilavia.at.atmobile.extensions.toScreenCoordinate
import nz.prilavia.at.atmobile.map.events.MapCoordinateEvent
import nz.prilavia.at.atmobile.map.events.MapLayoutChangeEvent
import nz.prilavia.at.atmobile.map.events.ScreenCoordinateEvent
import nz.prilavia.at.atmobile.map.events.StopClickEvent
import nz.prilavia.at.atmobile.map.events.StopMarkersLoadedEvent
import nz.prilavia.at.atmobile.map.events.TopupLocationClickEvent
import nz.prilavia.at.atmobile.utils.ColorUtils
import nz.prilavia.at.atmobile.utils.ConvertUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The conversion rules the jobs rest on: JS maps to camera values, event payloads, JSON to bridge values. */
@RunWith(RobolectricTestRunner::class)
class ConversionTest {
  /**
   * MapHost.js stores Int values as ints and any other number as a double, so tests can pass both
   * kinds.
   */
  private fun js(vararg pairs: Pair<String, Any?>) = MapHost.js(mapOf(*pairs)) as ReadableMap

  /** A bridge value as plain Kotlin maps and lists, to compare whole payloads. */
  private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> plain(value.toHashMap())
    is ReadableArray -> plain(value.toArrayList())
    is Map<*, *> -> value.mapValues { plain(it.value) }
    is List<*> -> value.map { plain(it) }
    else -> value
  }

  /**
   * Corners are latitude/longitude maps; Point.fromLngLat takes longitude first, hence (174.0,
   * -37.0).
   */
  private val sw = mapOf("latitude" to -37.0, "longitude" to 174.0)
  private val ne = mapOf("latitude" to -36.0, "longitude" to 175.0)

  @Test
  fun jsMapsScaleByDensityAndDefaultOrGiveNull() {
    // edge insets: present sides scaled, missing sides 0; a missing padding/zoom gives zero padding/no zoom
    val camera = js("center" to sw, "padding" to mapOf("top" to 10, "right" to 2.5)).toCamera(2f)
    // Padding is scaled by the density 2: top 10 gives 20 and right 2.5 gives 5; EdgeInsets takes
    // top, left, bottom, right.
    assertEquals(CameraOptions.Builder().center(Point.fromLngLat(174.0, -37.0)).padding(EdgeInsets(20.0, 0.0, 0.0, 5.0)).build(), camera)
    // With no padding key, a camera gets all-zero insets.
    assertEquals(EdgeInsets(0.0, 0.0, 0.0, 0.0), js().toCamera(2f).padding)
    val region = js("bounds" to mapOf("southwest" to sw, "northeast" to ne), "padding" to mapOf("left" to 4)).toCameraRegion(3f)!!
    assertEquals(CoordinateBounds(Point.fromLngLat(174.0, -37.0), Point.fromLngLat(175.0, -36.0)), region.coordinateBounds)
    // Left 4 at density 3 gives 12 in the second (left) slot.
    assertEquals(EdgeInsets(0.0, 12.0, 0.0, 0.0), region.padding)
    // A region without padding keeps null padding, unlike a camera, which gets zero insets.
    assertNull(js("bounds" to mapOf("southwest" to sw, "northeast" to ne)).toCameraRegion(3f)!!.padding)
    // Bounds missing northeast give no region at all.
    assertNull(js("bounds" to mapOf("southwest" to sw), "padding" to mapOf("left" to 4)).toCameraRegion(3f))
    assertNull(js("padding" to mapOf("left" to 4)).toCameraRegion(3f))
    // screen coordinates scale; points and coordinates that do not convert give null
    assertEquals(ScreenCoordinate(200.0, 101.0), js("x" to 100, "y" to 50.5).toScreenCoordinate(2f))
    // A missing y or a string x makes the whole coordinate null.
    assertNull(js("x" to 100).toScreenCoordinate(2f))
    assertNull(js("x" to "a", "y" to 1).toScreenCoordinate(2f))
    assertNull(js("latitude" to -36.0).toPointGeometry())
  }

  @Test
  fun eventPayloads() {
    // Assuming the arguments are left, top, right, bottom in px: width (330 - 30) / 2 = 150 and
    // height (661 - 60) / 2 = 300.5; the values are cut to Int, so 300.5 is compared as 300.
    assertEquals(mapOf("layout" to mapOf("x" to 15, "y" to 30, "width" to 150, "height" to 300)),
      plain(MapLayoutChangeEvent(30, 60, 330, 661, 2f).getParams()).let { p ->
        (p as Map<*, *>).mapValues { (_, l) -> (l as Map<*, *>).mapValues { (it.value as Number).toInt() } } })
    // Pixels are divided by the density: 300 / 2 = 150, 101 / 2 = 50.5; a null command id leaves
    // the key out.
    assertEquals(mapOf("x" to 150.0, "y" to 50.5), plain(ScreenCoordinateEvent(ScreenCoordinate(300.0, 101.0), null, 2f).getParams()))
    assertEquals(mapOf("x" to 1.0, "y" to 2.0, "commandId" to "c1"),
      plain(ScreenCoordinateEvent(ScreenCoordinate(2.0, 4.0), "c1", 2f).getParams()))
    assertEquals(mapOf("latitude" to -36.0, "longitude" to 174.0),
      plain(MapCoordinateEvent(Point.fromLngLat(174.0, -36.0), null).getParams()))
    // This event carries no payload.
    assertNull(StopMarkersLoadedEvent().getParams())
    // click events: the feature as a GeoJSON map (properties always present), or null
    val properties = JsonObject().apply { addProperty("stopId", "7001"); addProperty("zIndex", 2) }
    // The feature id shows up as "id", and the Int zIndex 2 comes back as the double 2.0.
    assertEquals(mapOf("type" to "Feature", "id" to "7001",
      "geometry" to mapOf("type" to "Point", "coordinates" to listOf(174.5, -36.5)),
      "properties" to mapOf("stopId" to "7001", "zIndex" to 2.0)),
      plain(StopClickEvent(Feature.fromGeometry(Point.fromLngLat(174.5, -36.5), properties, "7001")).getParams()))
    // A feature built without properties still carries an empty properties map.
    assertEquals(emptyMap<String, Any>(),
      plain(TopupLocationClickEvent(Feature.fromGeometry(Point.fromLngLat(1.0, 2.0))).getParams()).let { (it as Map<*, *>)["properties"] })
    assertNull(TopupLocationClickEvent(null).getParams())
  }

  @Test
  fun convertUtilsKeepNestingAndDropNulls() {
    // Holds a null member and a null array element to check that both are dropped.
    val json = JsonParser.parseString("""{"n":7,"s":"a","b":true,"gone":null,"o":{"l":[1,null,"x",[false],{"k":2.5}]}}""")
    // Every number becomes a double (7 to 7.0, 1 to 1.0) while nesting is kept.
    assertEquals(mapOf("n" to 7.0, "s" to "a", "b" to true, "o" to mapOf("l" to listOf(1.0, "x", listOf(false), mapOf("k" to 2.5)))),
      plain(ConvertUtils.toWritableMap(json.asJsonObject)))
    // A null object gives an empty map, but a null list gives a null array.
    assertEquals(emptyMap<String, Any>(), plain(ConvertUtils.toWritableMap(null)))
    assertNull(ConvertUtils.toJsonArray(null))
    assertEquals(JsonParser.parseString("""["a",1,true,{"k":1}]"""),
      ConvertUtils.toJsonArray(listOf("a", 1, true, JsonParser.parseString("""{"k":1}"""))))
  }

  @Test
  fun colorDefaultsOnlyWhenNull() {
    val context = RuntimeEnvironment.getApplication()
    // A hex string without alpha comes back fully opaque.
    assertEquals(0xFF336699.toInt(), ColorUtils.getColorOrDefault(context, "#336699", R.color.ocean))
    // Only null falls back to the resource colour.
    assertEquals(0xFF0B3C5D.toInt(), ColorUtils.getColorOrDefault(context, null, R.color.ocean))
    // A string that is not a colour throws instead of falling back.
    assertThrows(IllegalArgumentException::class.java) { ColorUtils.getColorOrDefault(context, "bluish", R.color.ocean) }
  }
}
