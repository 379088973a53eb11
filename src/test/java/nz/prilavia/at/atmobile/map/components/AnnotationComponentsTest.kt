/*
 * Mounts point and view annotations on a map through their managers and checks where they land,
 * how prop updates move them and that taps are reported. The map is centred on p1 at zoom 15. p2
 * lies east and south of p1, so moving from p1 to p2 increases screen x. Expected pixel offsets
 * assume density 2, so dp offsets from props arrive doubled. map is set only by mountMap, so each
 * test calls it, directly or through mountViewAnnotation, before px or tap.
 */
package nz.prilavia.at.atmobile.map.components

import android.os.SystemClock
import android.view.View
import android.view.View.MeasureSpec
import com.facebook.react.bridge.ReadableMap
import com.mapbox.geojson.Point
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.viewannotation.OnViewAnnotationUpdatedListener
import nz.prilavia.at.atmobile.MapHost
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.ATMMapViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J14 and J20: annotations pinned to a map, mounted through the managers. */
@RunWith(RobolectricTestRunner::class)
class AnnotationComponentsTest {
  private val host by lazy { MapHost() }
  private lateinit var map: ATMMapView
  private val p1 = Point.fromLngLat(174.7623, -36.8475)
  private val p2 = Point.fromLngLat(174.7648, -36.8495)

  private fun ll(p: Point) = mapOf("latitude" to p.latitude(), "longitude" to p.longitude())

  private fun mountMap() {
    map = host.mountMap(mapOf("initialCamera" to mapOf("center" to ll(p1), "zoom" to 15.0)))
  }

  private fun px(p: Point) = map.mapboxMap.pixelForCoordinate(p)

  private fun tap(p: Point) = px(p).let { host.tap(map, it.x.toFloat(), it.y.toFloat()) }

  @Test
  fun pointAnnotationFollowsItsPropsAndReportsTaps() {
    mountMap()
    // A stop-circle layer at p2 is added first, so the last tap can show the map still reaches it.
    val circles = host.create<View>("ATMStopCircles", mapOf("prefixId" to "sc",
      "features" to listOf(mapOf("key" to "s1", "color" to "#0077CC") + ll(p2))))
    host.addChild("ATMMapView", map, circles, 0)
    val view = host.create<View>("ATMPointAnnotation", mapOf("coordinate" to ll(p2), "image" to "ic_stop_bus",
      "anchor" to "CENTER", "offset" to mapOf("x" to 0, "y" to -10)))
    host.addChild("ATMMapView", map, view, 1)
    // single() requires exactly one annotation manager holding one annotation.
    val annotation = map.annotations.managers.single().annotations.single()
    val bus = annotation.iconImageBitmap
    assertNotNull(bus)
    // Props map onto the annotation: coordinate to point, the anchor name to IconAnchor, and
    // offset {x, y} to an [x, y] icon offset as doubles.
    assertEquals(listOf(p2, IconAnchor.CENTER, listOf(0.0, -10.0)), listOf(annotation.point, annotation.iconAnchor, annotation.iconOffset))

    host.update("ATMPointAnnotation", view, mapOf("coordinate" to ll(p1), "image" to "ic_stop_train",
      "anchor" to "BOTTOM", "offset" to mapOf("x" to 4, "y" to 0)))
    assertEquals(listOf(p1, IconAnchor.BOTTOM, listOf(4.0, 0.0)), listOf(annotation.point, annotation.iconAnchor, annotation.iconOffset))
    // A different image name gives a new bitmap rather than the old one.
    assertNotSame(bus, annotation.iconImageBitmap)

    // The update moved the annotation from p2 to p1.
    tap(p1)
    val click = host.named("point.annotation.click").single()
    assertEquals(view.id, click.tag)
    // The click payload is a GeoJSON feature, so the coordinates come as [longitude, latitude].
    val coordinates = (click.payload as ReadableMap).getMap("geometry")!!.getArray("coordinates")!!.toArrayList()
    assertEquals(listOf(p1.longitude(), p1.latitude()), coordinates)
    // The map still hears taps after the annotation manager joined it.
    tap(p2)
    assertEquals(listOf(circles.id), host.named("stop.click").map { it.tag })
  }

  /** A view annotation holding its content, both made by their managers, on the map. */
  private fun mountViewAnnotation(props: Map<String, Any?>): Pair<View, ATMViewAnnotationContent> {
    mountMap()
    // The content goes into the annotation first and the annotation onto the map second. layout
    // then sizes the content to 100 × 60 px.
    val view = host.create<ATMViewAnnotation>("ATMViewAnnotation", props)
    val content = host.create<ATMViewAnnotationContent>("ATMViewAnnotationContent")
    host.addChild("ATMViewAnnotation", view, content, 0)
    host.addChild("ATMMapView", map, view, 0)
    layout(content, 100, 60)
    return view to content
  }

  /** Sizes [view] as React Native's layout does. */
  private fun layout(view: View, w: Int, h: Int) {
    // Measures and lays out at exactly w × h px, then idles the host before anything reads the new
    // size.
    view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    view.layout(0, 0, w, h)
    host.idle()
  }

  /**
   * Options are looked up by the content view, not the wrapper. The !! fails if the content is not
   * registered.
   */
  private fun options(content: View) = map.viewAnnotationManager.getViewAnnotationOptions(content)!!

  @Test
  fun viewAnnotationPinsItsContentAndFollowsProps() {
    val (view, content) = mountViewAnnotation(mapOf("coordinate" to ll(p1), "anchor" to "BOTTOM", "offset" to mapOf("x" to 10, "y" to -5)))
    // The manager registers the content rather than the wrapper, and the content is reparented
    // onto the map.
    assertEquals(listOf<View>(content), map.viewAnnotationManager.annotations)
    assertEquals(map, content.parent)
    // The dp offset (10, −5) doubles to (20, −10) px, and the size is the content's laid-out 100 ×
    // 60 px.
    assertEquals(listOf(p1, 100.0, 60.0, ViewAnnotationAnchorConfig(ViewAnnotationAnchor.BOTTOM, 20.0, -10.0)),
      options(content).let { listOf(it.annotatedFeature, it.width, it.height, it.variableAnchors!![0]) })
    // BOTTOM centres the view horizontally: left = point x − 100 / 2 + 20.
    assertEquals(px(p1).x + 20 - 50, content.x.toDouble(), 0.5)
    // A negative offsetY moves the view down, a positive one up.
    assertEquals(px(p1).y + 10 - 60, content.y.toDouble(), 0.5)

    host.update("ATMViewAnnotation", view, mapOf("coordinate" to ll(p2), "anchor" to "TOP_LEFT", "offset" to mapOf("x" to -3, "y" to 4)))
    layout(content, 120, 80)
    // Offsets (−3, 4) double to (−6, 8) px, and the size follows the new 120 × 80 layout.
    assertEquals(listOf(p2, 120.0, 80.0, ViewAnnotationAnchorConfig(ViewAnnotationAnchor.TOP_LEFT, -6.0, 8.0)),
      options(content).let { listOf(it.annotatedFeature, it.width, it.height, it.variableAnchors!![0]) })
    // TOP_LEFT puts the corner at the point: x − 6 moves it left, and the positive offset moves it
    // up to y − 8.
    assertEquals(px(p2).x - 6, content.x.toDouble(), 0.5)
    assertEquals(px(p2).y - 8, content.y.toDouble(), 0.5)

    (host.managers.getValue("ATMMapView") as ATMMapViewManager).removeView(map, view)
    // Removing the wrapper from the map unregisters its content and detaches it.
    assertTrue(map.viewAnnotationManager.annotations.isEmpty())
    assertNull(content.parent)
  }

  @Test
  fun animatedViewAnnotationMovesOverTime() {
    val (view, content) = mountViewAnnotation(mapOf("coordinate" to ll(p1), "animated" to true))
    val moves = mutableListOf<Pair<Long, Double>>()
    // Records the time and left edge of every position update the manager reports.
    map.viewAnnotationManager.addOnViewAnnotationUpdatedListener(object : OnViewAnnotationUpdatedListener {
      override fun onViewAnnotationPositionUpdated(view: View, leftTopCoordinate: ScreenCoordinate, width: Double, height: Double) {
        moves += SystemClock.uptimeMillis() to leftTopCoordinate.x
      }
    })
    host.update("ATMViewAnnotation", view, mapOf("coordinate" to ll(p2)))
    host.idle()
    // The expected left edges assume the 100 px content centred on each point.
    val (start, end) = px(p1).x - 50 to px(p2).x - 50
    // More than five updates spread over at least 400 ms show the move was animated rather than a
    // jump.
    assertTrue("$moves", moves.size > 5 && moves.last().first - moves.first().first >= 400)
    // Every step moves right, and the first recorded step is still within a quarter of the way
    // from p1 to p2.
    assertTrue("$moves", moves.zipWithNext().all { (a, b) -> b.second > a.second } && moves.first().second < start + (end - start) / 4)
    // Both the last update and the view itself end at p2's left edge.
    assertEquals(end, moves.last().second, 0.5)
    assertEquals(end, content.x.toDouble(), 0.5)
  }
}
