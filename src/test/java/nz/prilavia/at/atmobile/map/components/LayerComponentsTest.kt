/*
 * Mounts each layer-drawing component as a map child and checks the style sources, layers and
 * images it adds, updates and removes. setUp builds a fresh host and a map at −36.85, 174.76, zoom
 * 14 before every test. mount appends a view after the map's current features, and unmount removes
 * it through the map manager. The style's own layers are background, water, road and road-label,
 * and base lets checks read as base plus what a component added. Image sizes are in px at density
 * 2, so dp sizes double.
 */
package nz.prilavia.at.atmobile.map.components

import android.graphics.Bitmap
import android.view.View
import com.facebook.common.memory.MemoryTrimType
import com.facebook.drawee.backends.pipeline.Fresco
import com.mapbox.geojson.LineString
import com.mapbox.maps.Style
import java.io.File
import nz.prilavia.at.atmobile.MapHost
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.ATMMapViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Fill areas, images, journey markers, polylines and route labels (J10, J11, J12, J15, J16), each
 * mounted on a map through the managers, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class LayerComponentsTest {
  private lateinit var host: MapHost
  private lateinit var map: ATMMapView
  /**
   * A getter, so it always reads the map's current style. The !! fails if no style is loaded.
   */
  private val style: Style get() = map.mapboxMap.style!!

  @Before
  fun setUp() {
    host = MapHost()
    map = host.mountMap(mapOf("initialCamera" to mapOf("center" to at(-36.85, 174.76), "zoom" to 14.0)))
  }

  private fun at(lat: Double, lng: Double) = mapOf("latitude" to lat, "longitude" to lng)

  /**
   * Adding at getFeatureCount() places each component after those already mounted.
   */
  private fun <V : View> mount(name: String, props: Map<String, Any?>): V =
    host.create<V>(name, props).also { host.addChild("ATMMapView", map, it, map.getFeatureCount()) }

  private fun unmount(view: View) {
    (host.managers.getValue("ATMMapView") as ATMMapViewManager).removeView(map, view)
    host.idle()
  }

  /**
   * Returns the layer's property map, keyed by style names such as "fill-color" and "minzoom".
   */
  private fun props(layerId: String) = style.getLayer(layerId)!!.properties

  private fun size(imageId: String) = style.getStyleImage(imageId)!!.let { it.width to it.height }

  /**
   * The coordinates sit beside the other fields. extra adds per-feature fields such as minZoom or
   * zIndex.
   */
  private fun stop(key: String?, type: String, fill: String, extra: Map<String, Any?> = emptyMap()) =
    mapOf("key" to key, "type" to type, "fillColor" to fill, "iconColor" to "#FFFFFF") + at(-36.85, 174.76) + extra

  private fun panel(type: String, fill: String) = mapOf("type" to type, "fillColor" to fill, "iconColor" to "#FFFFFF")

  /**
   * A transfer pairs a BUS panel on the left with a TRAIN panel on the right, at a point just
   * south-west of the stops.
   */
  private fun transfer(key: String, left: String, right: String, extra: Map<String, Any?> = emptyMap()) =
    mapOf("key" to key, "type" to "TRANSFER", "left" to panel("BUS", left), "right" to panel("TRAIN", right)) +
      at(-36.851, 174.761) + extra

  private fun label(id: String?, code: String, fill: String, vararg stack: String) = mapOf(
    "id" to id, "routeCode" to code, "fillColor" to fill, "textColor" to "#FFFFFF", "stackColors" to stack.toList(),
  ) + at(-36.85, 174.76)

  /**
   * Every point lies on latitude −36.85, so only the longitudes vary. line(174.70, 174.80) is a
   * two-point east–west line.
   */
  private fun line(vararg lngs: Double) = lngs.map { at(-36.85, it) }

  /**
   * single() requires the source to hold exactly one feature: the line.
   */
  private fun lineOf(sourceId: String) = style.getSource(sourceId)!!.features.single().geometry() as LineString

  private val base = Style.BASE_LAYERS

  // J10
  @Test
  fun fillAreaDrawsGeoJsonWithBorderAtItsPositionAndAppliesChanges() {
    // A ring of four positions that ends on its first, used as one polygon.
    val square = """{"type":"Polygon","coordinates":[[[174.7,-36.8],[174.8,-36.8],[174.8,-36.9],[174.7,-36.8]]]}"""
    val area = mount<ATMFillArea>("ATMFillArea", mapOf(
      "layerId" to "zone", "geojson" to square, "fillColor" to "#112233", "fillOpacity" to 0.4,
      "borderColor" to "#445566", "borderWidth" to 2.0, "borderOpacity" to 0.8, "borderDasharray" to listOf(4.0, 2.0),
      "belowLayer" to "road-label", "minZoom" to 10.0,
    ))
    // belowLayer puts the fill and its "-border" line just under road-label. Both layers read the
    // source named by layerId.
    assertEquals(listOf("background", "water", "road", "zone", "zone-border", "road-label"), style.styleLayers)
    assertEquals("zone", style.getLayer("zone")!!.sourceId)
    assertEquals("zone", style.getLayer("zone-border")!!.sourceId)
    // minZoom becomes the layer's minzoom. Props that were not set, such as maxzoom, stay out of
    // the map.
    assertEquals(mapOf("fill-color" to "#112233", "fill-opacity" to 0.4, "minzoom" to 10.0), props("zone"))
    assertEquals(mapOf("line-color" to "#445566", "line-width" to 2.0, "line-opacity" to 0.8,
      "line-dasharray" to listOf(4.0, 2.0), "minzoom" to 10.0), props("zone-border"))

    val two = """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{},"geometry":$square},""" +
      """{"type":"Feature","properties":{},"geometry":$square}]}"""
    host.update("ATMFillArea", area, mapOf("geojson" to two, "fillColor" to "#000000", "fillOpacity" to 0.9,
      "borderColor" to "#FF0000", "borderWidth" to 3.0, "borderOpacity" to 0.5, "borderDasharray" to listOf(1.0),
      "maxZoom" to 16.0, "aboveLayer" to "road-label"))
    // A FeatureCollection of two polygons replaces the single geometry in the same source.
    assertEquals(2, style.getSource("zone")!!.features.size)
    // minzoom 10 remains although the update did not send minZoom, so an update changes only the
    // props it carries.
    assertEquals(mapOf("fill-color" to "#000000", "fill-opacity" to 0.9, "minzoom" to 10.0, "maxzoom" to 16.0), props("zone"))
    assertEquals(mapOf("line-color" to "#FF0000", "line-width" to 3.0, "line-opacity" to 0.5,
      "line-dasharray" to listOf(1.0), "minzoom" to 10.0, "maxzoom" to 16.0), props("zone-border"))
    // aboveLayer road-label moves both layers just above it, which is the top of the style.
    assertEquals(base + listOf("zone", "zone-border"), style.styleLayers)

    host.update("ATMFillArea", area, mapOf("layerId" to "zone-2"))
    // A new layerId renames the fill, its border and the source together, and keeps the last
    // geometry.
    assertEquals(base + listOf("zone-2", "zone-2-border"), style.styleLayers)
    assertEquals(listOf("zone-2"), style.styleSources)
    assertEquals(2, style.getSource("zone-2")!!.features.size)

    unmount(area)
    // Unmounting removes both layers and the source.
    assertEquals(base, style.styleLayers)
    assertEquals(emptyList<String>(), style.styleSources)
  }

  // J11
  @Test
  fun imagesAddEachBitmapOnceAndRemoveThemWithTheView() {
    val file = File.createTempFile("pin", ".png")
    file.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val taken = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    // An image already in the style under "taken" must survive the component's own "taken" entry.
    style.addImage("taken", taken)

    val images = mount<View>("ATMImages", mapOf("images" to mapOf(
      "pin" to "file://${file.path}", "bus" to mapOf("uri" to "ic_stop_bus", "scale" to 2.0), "taken" to "ic_stop_bus",
      "logo" to "asset:///images/android-logo-mask.png",
    )))
    assertEquals(8 to 6, size("pin"))
    // The asset image keeps its own size, 512 × 128 px.
    assertEquals(512 to 128, size("logo"))
    assertTrue(size("bus").first > 0)
    // assertSame shows the existing bitmap was left in place.
    assertSame(taken, style.getStyleImage("taken"))

    // The pipeline gets back every decoded image it handed out (its own threads let go of theirs
    // just after), so a full trim soon leaves none cached.
    val cache = Fresco.getImagePipeline().bitmapMemoryCache
    // Up to 50 trims 20 ms apart, about one second, give the pipeline's threads time to let go of
    // their references.
    for (wait in 1..50) {
      cache.trim(MemoryTrimType.OnAppBackgrounded)
      if (cache.count == 0) break
      Thread.sleep(20)
    }
    assertEquals(0, cache.count)

    val pin = style.getStyleImage("pin")
    // pin keeps the same URI, ferry is new, and gone maps to null.
    host.update("ATMImages", images, mapOf("images" to mapOf("pin" to "file://${file.path}", "ferry" to "ic_stop_ferry", "gone" to null)))
    // An unchanged URI keeps the same style image instead of loading it again.
    assertSame(pin, style.getStyleImage("pin"))
    assertNotNull(style.getStyleImage("ferry"))
    // A null entry adds no image.
    assertFalse(style.hasStyleImage("gone"))

    unmount(images)
    // Checks bus and logo as well, though the last update no longer listed them.
    listOf("pin", "bus", "ferry", "logo").forEach { assertFalse(it, style.hasStyleImage(it)) }
  }

  // J12
  @Test
  fun journeyMarkersDrawMarkerImagesAndLayersThatFollowTheFeatures() {
    // One stop and one transfer. minZoom, zIndex and maxZoom are carried as feature properties.
    val markers = mount<View>("ATMJourneyMarkers", mapOf("features" to listOf(
      stop("a", "BUS", "#0077CC", mapOf("minZoom" to 12.0, "zIndex" to 3.0)),
      transfer("t", "#0077CC", "#CC3300", mapOf("maxZoom" to 14.0)),
    )))
    val stops = "journey-stop-markers-layer"
    val transfers = "journey-transfer-markers-layer"
    // Two layers, stops then transfers, both reading one source.
    assertEquals(base + listOf(stops, transfers), style.styleLayers)
    assertEquals("journey-markers-source", style.getLayer(stops)!!.sourceId)
    // The transfer layer takes each feature's icon id from its "icon" property.
    assertEquals(listOf("get", "icon"), props(transfers)["icon-image"])
    val source = style.getSource("journey-markers-source")!!
    // Feature ids come from the entries' keys.
    assertEquals(listOf("a", "t"), source.features.map { it.id() })
    assertEquals(12.0, source.features[0].getNumberProperty("minZoom").toDouble(), 0.0)
    assertEquals(3.0, source.features[0].getNumberProperty("zIndex").toDouble(), 0.0)
    assertEquals(14.0, source.features[1].getNumberProperty("maxZoom").toDouble(), 0.0)
    // 24 x 24 dp for a stop, two 20 dp panels for a transfer, at density 2.
    assertEquals(48 to 48, size("BUS_#0077CC_#FFFFFF"))
    // 40 dp wide by 24 dp high doubles to 80 × 48 px. The transfer's icon id is read from its
    // feature.
    assertEquals(80 to 48, size(source.features[1].getStringProperty("icon")))

    // Replacing the features replaces the images too: the BUS and transfer icons go, and only the
    // FERRY icon remains.
    host.update("ATMJourneyMarkers", markers, mapOf("features" to listOf(stop("a", "FERRY", "#008000"))))
    assertEquals(listOf("FERRY_#008000_#FFFFFF"), style.styleImages)
    // The features of the same source object are replaced.
    assertEquals(listOf("FERRY"), source.features.map { it.getStringProperty("type") })

    unmount(markers)
    assertEquals(base, style.styleLayers)
    // Unmounting removes the layers, the source and every image the markers drew.
    assertEquals(emptyList<String>(), style.styleSources + style.styleImages)

    // Features that come after mounting are drawn all the same.
    val late = mount<View>("ATMJourneyMarkers", emptyMap())
    // Mounted with no features, the markers add their layers only once this update brings one.
    host.update("ATMJourneyMarkers", late, mapOf("features" to listOf(stop("b", "BUS", "#0077CC"))))
    assertEquals(base + listOf(stops, transfers), style.styleLayers)
    assertEquals(listOf("b"), style.getSource("journey-markers-source")!!.features.map { it.id() })
    assertEquals(listOf("BUS_#0077CC_#FFFFFF"), style.styleImages)
  }

  // J15
  @Test
  fun polylineDrawsLineLayerAtItsPositionAndAppliesChanges() {
    // The props cover cap, colour, dash, join, width, zIndex, zoom range and a position below
    // road-label.
    val polyline = mount<View>("ATMPolyline", mapOf(
      "coordinates" to line(174.70, 174.80), "layerId" to "route", "lineCap" to "ROUND", "lineColor" to "#0077CC",
      "lineDashArray" to listOf(2.0, 1.0), "lineJoin" to "BEVEL", "lineWidth" to 4.0, "zIndex" to 5.0,
      "minZoom" to 9.0, "maxZoom" to 18.0, "belowLayer" to "road-label",
    ))
    assertEquals(listOf("background", "water", "road", "route", "road-label"), style.styleLayers)
    assertEquals("route", style.getLayer("route")!!.sourceId)
    assertEquals(2, lineOf("route").coordinates().size)
    // Enum names arrive in upper case and are set in lower case, and zIndex becomes line-sort-key.
    assertEquals(mapOf("line-cap" to "round", "line-color" to "#0077CC", "line-join" to "bevel", "line-sort-key" to 5.0,
      "line-width" to 4.0, "maxzoom" to 18.0, "minzoom" to 9.0, "line-dasharray" to listOf(2.0, 1.0)), props("route"))

    host.update("ATMPolyline", polyline, mapOf(
      "coordinates" to line(174.70, 174.75, 174.80), "lineCap" to "SQUARE", "lineColor" to "#CC3300",
      "lineDashArray" to listOf(3.0), "lineJoin" to "MITER", "lineWidth" to 6.0, "zIndex" to 1.0,
      "minZoom" to 11.0, "maxZoom" to 16.0, "aboveLayer" to "road-label",
    ))
    assertEquals(3, lineOf("route").coordinates().size)
    assertEquals(mapOf("line-cap" to "square", "line-color" to "#CC3300", "line-join" to "miter", "line-sort-key" to 1.0,
      "line-width" to 6.0, "maxzoom" to 16.0, "minzoom" to 11.0, "line-dasharray" to listOf(3.0)), props("route"))
    // aboveLayer road-label moves the line to the top, after road-label.
    assertEquals(base + "route", style.styleLayers)

    unmount(polyline)
    assertEquals(base, style.styleLayers)
    // Unmounting removes the source as well as the layer.
    assertEquals(emptyList<String>(), style.styleSources)
  }

  // J15: a new layer id swaps the drawn line to a layer and source of that id.
  @Test
  fun polylineNewLayerIdSwapsTheLayer() {
    val polyline = mount<View>("ATMPolyline", mapOf(
      "coordinates" to line(174.70, 174.80), "layerId" to "route", "lineColor" to "#0077CC", "belowLayer" to "road-label",
    ))
    // Only layerId changes. Colour, the position below road-label and the two points move to the
    // new layer and source, and the old ones are gone.
    host.update("ATMPolyline", polyline, mapOf("layerId" to "route-2"))
    assertEquals(listOf("background", "water", "road", "route-2", "road-label"), style.styleLayers)
    assertEquals("#0077CC", props("route-2")["line-color"])
    assertEquals("route-2", style.getLayer("route-2")!!.sourceId)
    assertEquals(listOf("route-2"), style.styleSources)
    assertEquals(2, lineOf("route-2").coordinates().size)
    // Later coordinate updates go to the renamed source.
    host.update("ATMPolyline", polyline, mapOf("coordinates" to line(174.70, 174.75, 174.80)))
    assertEquals(3, lineOf("route-2").coordinates().size)

    unmount(polyline)
    assertEquals(base, style.styleLayers)
    assertEquals(emptyList<String>(), style.styleSources)
  }

  // Rules: a line mounted with too few points is drawn at its position once valid points come.
  @Test
  fun polylineDrawsOnceValidPointsComeAfterMounting() {
    // One point is too few, so nothing is drawn at mount.
    val polyline = mount<View>("ATMPolyline", mapOf("coordinates" to line(174.70), "layerId" to "route", "belowLayer" to "road-label"))
    assertEquals(base, style.styleLayers)
    host.update("ATMPolyline", polyline, mapOf("coordinates" to line(174.70, 174.75, 174.80)))
    // When valid points arrive, the line is placed as it would have been at mount: under
    // road-label.
    assertEquals(listOf("background", "water", "road", "route", "road-label"), style.styleLayers)
    assertEquals(3, lineOf("route").coordinates().size)
  }

  // J16
  @Test
  fun routeLabelsDrawPillsInALayerBelowTheJourneyStopMarkers() {
    // Journey markers are mounted first, so route labels mounted after them must still go under
    // their layers.
    mount<View>("ATMJourneyMarkers", mapOf("features" to listOf(stop("a", "BUS", "#0077CC"))))
    val labels = mount<View>("ATMRouteLabels", mapOf("features" to listOf(
      label("l1", "7", "#0077CC"), label("l2", "NX1", "#CC3300", "#FFCC00", "#008000"),
    )))
    // The label layer sits below both journey-marker layers, even though it was mounted after
    // them.
    assertEquals(base + listOf("route-labels-layer-id", "journey-stop-markers-layer", "journey-transfer-markers-layer"),
      style.styleLayers)
    // Each label's text comes from its feature's routeCode property.
    assertEquals(listOf("get", "routeCode"), props("route-labels-layer-id")["text-field"])
    assertEquals(listOf("l1", "l2"), style.getSource("route-labels-source-id")!!.features.map { it.id() })
    // 10 dp a character wide, 15 dp high plus 3 dp a stack colour, at density 2.
    assertEquals(20 to 30, size("7_#0077CC"))
    // "NX1" is 3 × 10 = 30 dp wide and 15 + 2 × 3 = 21 dp high, which doubles to 60 × 42 px.
    assertEquals(60 to 42, size("NX1_#CC3300_#FFCC00_#008000"))

    unmount(labels)
    // Unmounting the labels leaves the journey markers' layers, source and image intact.
    assertEquals(base + listOf("journey-stop-markers-layer", "journey-transfer-markers-layer"), style.styleLayers)
    assertEquals(listOf("journey-markers-source"), style.styleSources)
    assertEquals(listOf("BUS_#0077CC_#FFFFFF"), style.styleImages)

    // Features that come after mounting get their source under the layer.
    val late = mount<View>("ATMRouteLabels", emptyMap())
    host.update("ATMRouteLabels", late, mapOf("features" to listOf(label("l3", "7", "#0077CC"))))
    assertEquals(listOf("l3"), style.getSource("route-labels-source-id")!!.features.map { it.id() })
  }

  // Rules: fewer than two points are refused and the previous line is kept.
  @Test
  fun polylineKeepsItsLineWhenGivenFewerThanTwoPoints() {
    val polyline = mount<View>("ATMPolyline", mapOf("coordinates" to line(174.70, 174.80), "layerId" to "route"))
    // A single point is refused.
    host.update("ATMPolyline", polyline, mapOf("coordinates" to line(174.90)))
    // An empty list is refused.
    host.update("ATMPolyline", polyline, mapOf("coordinates" to emptyList<Any>()))
    // An entry without a latitude is dropped, leaving one point.
    host.update("ATMPolyline", polyline, mapOf("coordinates" to line(174.90) + listOf(mapOf("longitude" to 175.0))))
    // All three updates were refused, so the first two-point line remains.
    assertEquals(listOf(174.70, 174.80), lineOf("route").coordinates().map { it.longitude() })
    assertTrue(style.styleLayerExists("route"))
  }

  // Rules: skipped entries, shared icon ids and image bookkeeping of journey markers.
  @Test
  fun journeyMarkersSkipEntriesAndShareIconIds() {
    // The null entry and the keyless stop are skipped. a and b share one BUS icon, and t1 and t2
    // share one transfer icon.
    val markers = mount<View>("ATMJourneyMarkers", mapOf("features" to listOf(
      null, stop("a", "BUS", "#0077CC"), stop(null, "TRAIN", "#000000"), stop("b", "BUS", "#0077CC"),
      transfer("t1", "#0077CC", "#CC3300"), transfer("t2", "#0077CC", "#CC3300"),
    )))
    // A transfer's icon id is "TRANSFER_" followed by each panel's JSON, joined by an underscore.
    val transferId = "TRANSFER_" +
      """{"type":"BUS","fillColor":"#0077CC","iconColor":"#FFFFFF"}_{"type":"TRAIN","fillColor":"#CC3300","iconColor":"#FFFFFF"}"""
    assertEquals(listOf("a", "b", "t1", "t2"), style.getSource("journey-markers-source")!!.features.map { it.id() })
    // The keyless TRAIN stop drew no image, so the four kept features use just two icons.
    assertEquals(setOf("BUS_#0077CC_#FFFFFF", transferId), style.styleImages.toSet())

    host.update("ATMJourneyMarkers", markers, mapOf("features" to listOf(
      stop("b", "BUS", "#0077CC"), transfer("t3", "#0077CC", "#008000"),
    )))
    // The old transfer icon is dropped and one with the new right-panel colour is added. The BUS
    // icon stays.
    assertEquals(setOf("BUS_#0077CC_#FFFFFF", transferId.replace("#CC3300", "#008000")), style.styleImages.toSet())
  }

  // Rules: route labels without an id are skipped; each icon id is drawn once and dropped when unused.
  @Test
  fun routeLabelsSkipEntriesWithoutIdAndDrawEachIconOnce() {
    // The label with a null id is skipped, and l1 and l2 share one icon id.
    val labels = mount<View>("ATMRouteLabels", mapOf("features" to listOf(
      label(null, "9", "#000000"), label("l1", "7", "#0077CC", "#FFCC00"), label("l2", "7", "#0077CC", "#FFCC00"),
      label("l3", "8", "#0077CC"),
    )))
    assertEquals(listOf("l1", "l2", "l3"), style.getSource("route-labels-source-id")!!.features.map { it.id() })
    // Images follow first use, "7_#0077CC_#FFCC00" before "8_#0077CC", and the skipped "9" gets
    // none.
    assertEquals(listOf("7_#0077CC_#FFCC00", "8_#0077CC"), style.styleImages)
    val seven = style.getStyleImage("7_#0077CC_#FFCC00")

    host.update("ATMRouteLabels", labels, mapOf("features" to listOf(
      label("l1", "7", "#0077CC", "#FFCC00"), label("l4", "10", "#0077CC"),
    )))
    // "8_#0077CC" is dropped as unused and "10_#0077CC" is added.
    assertEquals(listOf("7_#0077CC_#FFCC00", "10_#0077CC"), style.styleImages)
    // An icon still in use stays the same image rather than being drawn again.
    assertSame(seven, style.getStyleImage("7_#0077CC_#FFCC00"))
    assertEquals(listOf("l1", "l4"), style.getSource("route-labels-source-id")!!.features.map { it.id() })
  }
}
