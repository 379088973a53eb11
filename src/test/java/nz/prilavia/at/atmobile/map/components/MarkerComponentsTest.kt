/*
 * Mounts each marker component on a loaded map under Robolectric, checks the layers, sources and
 * images it puts in the style, and checks the events it sends when the map is tapped. Every test
 * first calls mount (or pins), which sets the map field. The style getter, drawn and tap all read
 * that map. drawn changes the camera zoom and leaves it changed, so a later tap lands at the pixel
 * for the last zoom set. Most tests end by adding a component with no features and sending them in
 * a later update.
 */
package nz.prilavia.at.atmobile.map.components

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.extension.style.expressions.generated.ExpressionEvaluator
import nz.prilavia.at.atmobile.MapHost
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.ATMMapViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13, J17, J18, J19: the marker layers, each mounted on a map, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class MarkerComponentsTest {
  /**
   * Built on first use and shared by every mount in a test, so events from earlier views stay in
   * host.named lists.
   */
  private val host by lazy { MapHost() }
  private lateinit var map: ATMMapView
  /**
   * Throws if the map has no loaded style, so it is only read after mount.
   */
  private val style get() = map.mapboxMap.style!!
  /**
   * At zoom 15 p1 and p2 are about 116 px apart east-west and about 117 px apart north-south,
   * about 165 px in all. That is well outside a query's 20 px radius, so a hit at one point never
   * picks up the other.
   */
  private val p1 = Point.fromLngLat(174.7623, -36.8475)
  private val p2 = Point.fromLngLat(174.7648, -36.8495)

  /**
   * Merged into a feature's own props to give it its position.
   */
  private fun ll(p: Point) = mapOf("latitude" to p.latitude(), "longitude" to p.longitude())

  /** A loaded map at [zoom] with the component [name] added as its first child. */
  private fun mount(name: String, props: Map<String, Any?>, zoom: Double = 15.0): View {
    // Replaces the map on each call, so only the last mounted map is tested.
    map = host.mountMap(mapOf("initialCamera" to mapOf("center" to ll(p1), "zoom" to zoom)))
    return host.create<View>(name, props).also { host.addChild("ATMMapView", map, it, 0) }
  }

  private fun unmount(view: View) = (host.managers.getValue("ATMMapView") as ATMMapViewManager).removeView(map, view)

  /**
   * The pixel is computed for the camera as it is now, so the zoom set last decides where the tap
   * lands.
   */
  private fun tap(p: Point) = map.mapboxMap.pixelForCoordinate(p).let { host.tap(map, it.x.toFloat(), it.y.toFloat()) }

  /** The last [name] event's payload as plain maps and lists, or null. */
  private fun payload(name: String) = plain(host.named(name).last().payload) as Map<*, *>?

  private fun plain(v: Any?): Any? = when (v) {
    is ReadableMap -> v.toHashMap().keys.associateWith { plain(v.toHashMap()[it]) }
    is ReadableArray -> v.toArrayList().map(::plain)
    else -> v
  }

  private fun pins() = mount("ATMPinMarkers", mapOf("prefixId" to "p", "features" to listOf(
    mapOf("key" to "c5", "id" to "car-1", "type" to "car", "color" to "#008000", "badgeText" to "5+") + ll(p1),
    mapOf("key" to "c3", "type" to "car", "color" to "#008000", "badgeText" to "3") + ll(p2),
    mapOf("key" to "b", "type" to "bicycle") + ll(p2),
    mapOf("type" to "car", "color" to "#FF0000") + ll(p2),
  )))

  /** The ids of [layer]'s features drawn at [p] with the camera at [zoom]. */
  private fun drawn(layer: String, p: Point, zoom: Double): List<String?> {
    map.mapboxMap.setCamera(CameraOptions(zoom = zoom))
    val pixel = map.mapboxMap.pixelForCoordinate(p)
    // value!! throws when the query returns an error, which happens when the layer is not in the
    // style.
    return map.mapboxMap.queryRenderedFeatures(RenderedQueryGeometry(pixel), RenderedQueryOptions(listOf(layer), null))
      .value!!.map { it.queriedFeature.feature.id() }
  }

  @Test
  fun pinMarkersShowDotsThenPinsAndReportTapsOnPins() {
    val view = pins()
    val layers = style.styleLayers
    assertEquals(layers.indexOf("p-dot-marker-layer") + 1, layers.indexOf("p-pin-marker-layer"))
    // Among the sampled zooms the dot is found only at 13 and the pin only at 15 and 16. At 11
    // neither layer reports c5.
    assertEquals(listOf(emptyList(), listOf("c5"), emptyList(), emptyList()), listOf(11.0, 13.0, 15.0, 16.0).map { drawn("p-dot-marker-layer", p1, it) })
    assertEquals(listOf(emptyList(), emptyList(), listOf("c5"), listOf("c5")), listOf(11.0, 13.0, 15.0, 16.0).map { drawn("p-pin-marker-layer", p1, it) })
    for (icon in listOf("car_#008000", "bicycle")) {
      // Each icon must have three sizes, with widths rising from the base image to _small to
      // _large. Car icons carry the colour in their name; the bicycle icon does not.
      val widths = listOf("", "_small", "_large").map { style.getStyleImage(icon + it)!!.width }
      assertTrue("$icon $widths", widths[0] < widths[1] && widths[1] < widths[2])
    }

    map.mapboxMap.setCamera(CameraOptions(zoom = 15.0))
    tap(p1)
    val event = host.named("pin.marker.click").single()
    assertEquals(view.id, event.tag)
    assertEquals("c5", payload("pin.marker.click")!!["id"])
    // The feature id is the key (c5). The given id, car-1, appears only among the properties, next
    // to a derived icon name made of type and colour.
    assertEquals(mapOf("id" to "car-1", "key" to "c5", "badgeText" to "5+", "type" to "car", "color" to "#008000", "icon" to "car_#008000"),
      payload("pin.marker.click")!!["properties"])
    // At 14.5 the pin is not hit, so the click count stays at 1.
    map.mapboxMap.setCamera(CameraOptions(zoom = 14.5))
    tap(p1)
    assertEquals(1, host.named("pin.marker.click").size)

    // Features that come after mounting get their source and pin images, which follow changes.
    val late = host.create<View>("ATMPinMarkers", mapOf("prefixId" to "q"))
    host.addChild("ATMMapView", map, late, 1)
    // The layer, source and images must appear on update even though the view was added with no
    // features.
    host.update("ATMPinMarkers", late, mapOf("features" to listOf(mapOf("key" to "s", "type" to "scooter") + ll(p2))))
    assertEquals(listOf("s"), drawn("q-pin-marker-layer", p2, 15.0))
    assertTrue(style.hasStyleImage("scooter_large"))
    host.update("ATMPinMarkers", late, mapOf("features" to listOf(mapOf("key" to "e", "type" to "e-bike") + ll(p2))))
    assertEquals(listOf("e"), drawn("q-pin-marker-layer", p2, 15.0))
    assertTrue(style.hasStyleImage("e-bike_small"))
    // After the update to e-bike the scooter image is gone, so images follow the current features.
    assertFalse(style.hasStyleImage("scooter"))
  }

  @Test
  fun pinBadgeTextPicksTheIconAndText() {
    pins()
    val layer = style.getLayer("p-pin-marker-layer")!!
    val shown = style.getSource("p-pin-marker-source")!!.features.associate { f ->
      val image = ExpressionEvaluator.evaluate(layer.properties["icon-image"], f.properties() ?: JsonObject(), 15.0) as String
      assertTrue(image, style.hasStyleImage(image))
      f.id() to listOf(image, ExpressionEvaluator.evaluate(layer.properties["text-field"], f.properties()!!, 15.0))
    }
    // A 5+ badge picks the _large car image and a 3 badge the _small one. With no badge the base
    // image is used and the text is empty.
    assertEquals(mapOf(
      "c5" to listOf("car_#008000_large", "5+"),
      "c3" to listOf("car_#008000_small", "3"),
      "b" to listOf("bicycle", ""),
    ), shown)
  }

  @Test
  fun stopCirclesStackAboveRoadLabelsAndReportTaps() {
    val view = mount("ATMStopCircles", mapOf("prefixId" to "sc", "features" to listOf(
      mapOf("key" to "s1", "color" to "#0077CC") + ll(p1),
      mapOf("key" to "s2", "color" to "#CC3300", "selected" to true) + ll(p2),
    )))
    val layers = style.styleLayers
    val l = "sc-stop-circles-layer"
    // The base, selected and selected-dot layers must sit, in that order, right above road-label.
    assertEquals(listOf("road-label", l, "$l-selected", "$l-selected-dot"), layers.subList(layers.indexOf("road-label"), layers.indexOf("road-label") + 4))
    assertEquals(listOf("s2"), drawn("$l-selected-dot", p2, 15.0))
    // s1 is not selected, so the selected layer has nothing at p1.
    assertEquals(emptyList<String>(), drawn("$l-selected", p1, 15.0))

    tap(p1)
    assertEquals(view.id, host.named("stop.click").single().tag)
    // The payload properties have no latitude or longitude; only key and colour are left.
    assertEquals(mapOf("key" to "s1", "color" to "#0077CC"), payload("stop.click")!!["properties"])

    // Features that come after mounting are drawn too.
    val late = host.create<View>("ATMStopCircles", mapOf("prefixId" to "late")).also { host.addChild("ATMMapView", map, it, 1) }
    host.update("ATMStopCircles", late, mapOf("features" to listOf(mapOf("key" to "s3", "color" to "#008000") + ll(p2))))
    assertEquals(listOf("s3"), drawn("late-stop-circles-layer", p2, 15.0))
  }

  @Test
  fun stopCircleIdsComeFromThePrefix() {
    val a = mount("ATMStopCircles", mapOf("prefixId" to "a", "features" to listOf(mapOf("key" to "a1", "color" to "#111111") + ll(p1))))
    val b = host.create<View>("ATMStopCircles", mapOf("prefixId" to "b", "features" to listOf(mapOf("key" to "b1", "color" to "#222222") + ll(p2))))
    host.addChild("ATMMapView", map, b, 1)
    assertTrue(style.styleSources.containsAll(listOf("a-stop-circles-source", "b-stop-circles-source")))
    tap(p2)
    tap(p1)
    // Taps go p2 then p1, so the events come from b then a, each naming the tapped feature's key
    // as its id.
    assertEquals(listOf(b.id to "b1", a.id to "a1"), host.named("stop.click").map { it.tag to (it.payload as ReadableMap).getString("id") })
  }

  private fun stop(id: String?, name: String, type: String, p: Point) =
    mapOf("stopId" to id, "stopCode" to "c$id", "stopName" to name, "stopType" to type) + ll(p)

  @Test
  fun stopMarkersClusterAndZoomInOnAClusterTap() {
    // Stop 2 lies 0.0003° east of a, about 3.5 px at zoom 13, well within the 60 px cluster
    // radius. far lies 0.01° east, about 117 px, so it stays on its own.
    val a = Point.fromLngLat(174.7633, -36.8485)
    val far = Point.fromLngLat(174.7733, -36.8485)
    val view = mount("ATMStopMarkers", mapOf("features" to listOf(
      stop("1", "A", "bus", a), stop("2", "B", "train", Point.fromLngLat(174.7636, -36.8485)), stop("3", "C", "ferry", far),
    )), zoom = 13.0)
    val source = style.getSource("stops-feature-collection")!!
    assertEquals(listOf(true, 60L, 14L, 3), listOf(source.cluster, source.clusterRadius, source.clusterMaxZoom, source.features.size))
    val layers = style.styleLayers
    assertEquals(layers.indexOf("stop-unclustered-layer") + 1, layers.indexOf("stop-clustered-layer"))
    assertTrue(style.styleImages.containsAll(listOf("icon-stop-bus", "icon-stop-ferry", "icon-stop-train", "icon-stop-cluster")))
    assertEquals(listOf(view.id), host.named("stop.markers.load").map { it.tag })

    tap(far)
    assertEquals(mapOf("stopId" to "3", "stopCode" to "c3", "stopName" to "C", "stopType" to "ferry"), payload("stop.click")!!["properties"])
    // A tap on the a/B cluster sends no stop.click. Instead the camera zooms in on the cluster.
    tap(a)
    host.idle()
    assertEquals(1, host.named("stop.click").size)
    val camera = map.mapboxMap.cameraState
    assertEquals(15.0, camera.zoom, 1e-9)
    // 174.76345 is the midpoint of a (174.7633) and stop 2 (174.7636), the cluster's center.
    assertEquals(174.76345, camera.center.longitude(), 1e-6)
    assertEquals(-36.8485, camera.center.latitude(), 1e-6)

    // Features that come after mounting are drawn and reported loaded too.
    unmount(view)
    val late = host.create<View>("ATMStopMarkers").also { host.addChild("ATMMapView", map, it, 0) }
    host.update("ATMStopMarkers", late, mapOf("features" to listOf(stop("4", "D", "bus", far))))
    assertEquals(listOf("4"), drawn("stop-unclustered-layer", far, 15.0))
    // Each mounted stop-marker view reports loaded once, the late one after its update.
    assertEquals(listOf(view.id, late.id), host.named("stop.markers.load").map { it.tag })
  }

  @Test
  fun featuresWithoutAKeyAreSkippedAndStopIdsAreUnique() {
    pins()
    assertEquals(listOf("c5", "c3", "b"), style.getSource("p-pin-marker-source")!!.features.map { it.id() })
    val stops = host.create<View>("ATMStopMarkers", mapOf("features" to listOf(
      stop("1", "Old", "bus", p1), stop(null, "None", "bus", p2), stop("1", "New", "bus", p2),
    )))
    host.addChild("ATMMapView", map, stops, 1)
    val features = style.getSource("stops-feature-collection")!!.features
    // The null stopId is dropped and the second stop 1 replaces the first, taking its name and its
    // p2 position.
    assertEquals(listOf("1" to "New"), features.map { it.id() to it.getStringProperty("stopName") })
    assertEquals(p2, features.single().geometry())
  }

  @Test
  fun topupLocationsReportTheTappedMarkerOrNone() {
    val json = """{"type":"FeatureCollection","features":[{"type":"Feature","id":"t1","properties":{"icon":"topup","name":"Shop"},""" +
      """"geometry":{"type":"Point","coordinates":[${p2.longitude()},${p2.latitude()}]}}]}"""
    val view = mount("ATMTopupLocations", mapOf("features" to json))
    assertEquals(listOf("t1"), drawn("topupMarkerLayer", p2, 15.0))
    // The icon image is read from each feature's icon property.
    assertEquals(listOf("get", "icon"), style.getLayer("topupMarkerLayer")!!.properties["icon-image"])

    tap(p2)
    assertEquals(view.id, host.named("topup.location.click").single().tag)
    assertEquals(mapOf("icon" to "topup", "name" to "Shop"), payload("topup.location.click")!!["properties"])
    // A tap away from any marker still sends an event, with a null payload.
    tap(p1)
    assertEquals(2, host.named("topup.location.click").size)
    assertNull(payload("topup.location.click"))

    // Features that come after mounting are drawn too.
    unmount(view)
    val late = host.create<View>("ATMTopupLocations").also { host.addChild("ATMMapView", map, it, 0) }
    host.update("ATMTopupLocations", late, mapOf("features" to json))
    assertEquals(listOf("t1"), drawn("topupMarkerLayer", p2, 15.0))
  }
}
