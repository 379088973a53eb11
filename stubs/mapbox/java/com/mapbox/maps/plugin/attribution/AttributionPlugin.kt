// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the attribution button and its parser.
package com.mapbox.maps.plugin.attribution

import android.content.Context
import android.net.Uri
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import com.mapbox.maps.MapView
import com.mapbox.maps.module.MapTelemetry
import com.mapbox.maps.plugin.delegates.MapAttributionDelegate
import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate
import com.mapbox.maps.plugin.observeMapLifecycle

/** One row of the attribution dialog. */
data class Attribution(val title: String, val url: String)

/** Which entries [MapAttributionDelegate.parseAttributions] gives; its one caller asks for all, which is what the stand-in gives. */
data class AttributionParserConfig(
  val withImproveMap: Boolean,
  val withCopyrightSign: Boolean,
  val withTelemetryAttribution: Boolean,
  val withMapboxAttribution: Boolean,
)

/** Shows the attributions when the attribution button is clicked; [onStop] when the map stops. */
interface AttributionDialogManager {
  fun showAttribution(mapAttributionDelegate: MapAttributionDelegate)
  fun onStop()
}

/** Puts a small attribution [button] on the map; a click hands the dialog manager the map's delegate. */
class AttributionPlugin internal constructor(mapView: MapView) {
  private var dialogManager: AttributionDialogManager? = null
  val delegate: MapAttributionDelegate = AttributionDelegate(mapView)

  /** The button added to the map view; `performClick()` opens the dialog. */
  val button: View = ImageView(mapView.context).apply {
    setImageResource(android.R.drawable.ic_dialog_info)
    contentDescription = "Attribution"
    val size = (24 * resources.displayMetrics.density).toInt()
    layoutParams = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.START)
    setOnClickListener { dialogManager?.showAttribution(delegate) }
  }

  init {
    mapView.addView(button)
    observeMapLifecycle(mapView) { if (it == Lifecycle.Event.ON_STOP) dialogManager?.onStop() }
  }

  fun setCustomAttributionDialogManager(dialogManager: AttributionDialogManager) {
    this.dialogManager = dialogManager
  }
}

val MapPluginProviderDelegate.attribution: AttributionPlugin
  get() = getPlugin("attribution") { AttributionPlugin(this as MapView) }

private const val TELEMETRY_URL = "https://tiles.example.org/telemetry/"
private val ANCHOR = Regex("<a\\s([^>]*)>(.*?)</a>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
private val HREF = Regex("href\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)

private class AttributionDelegate(private val mapView: MapView) : MapAttributionDelegate {
  override fun telemetry(): MapTelemetry = PreferenceTelemetry(mapView.context)

  /** The anchors of the style's source attributions, in order, each title once, then the telemetry entry. */
  override fun parseAttributions(context: Context, config: AttributionParserConfig): List<Attribution> {
    val result = LinkedHashMap<String, Attribution>()
    val html = mapView.mapboxMap.style?.styleSourceAttributions ?: emptyList()
    for (match in html.flatMap { ANCHOR.findAll(it).toList() }) {
      val (attrs, inner) = match.destructured
      val url = HREF.find(attrs)?.groupValues?.get(1) ?: continue
      val title = Html.fromHtml(inner, Html.FROM_HTML_MODE_LEGACY).toString().trim()
      if (title.isNotEmpty()) result.getOrPut(title) { Attribution(title, url) }
    }
    result.getOrPut("Telemetry Settings") { Attribution("Telemetry Settings", TELEMETRY_URL) }
    return result.values.toList()
  }

  /** The feedback page for the style at the current camera: `#/lng/lat/zoom/bearing/pitch`. */
  override fun buildMapBoxFeedbackUrl(context: Context): String {
    val camera = mapView.mapboxMap.cameraState
    val builder = Uri.parse("https://tiles.example.org/feedback/").buildUpon()
      .appendQueryParameter("referrer", context.packageName)
    mapView.mapboxMap.style?.styleURI?.takeIf { it.startsWith("mapbox://styles/") }?.let { uri ->
      val parts = uri.removePrefix("mapbox://styles/").split("/")
      if (parts.size >= 2) builder.appendQueryParameter("owner", parts[0]).appendQueryParameter("id", parts[1])
    }
    val center = camera.center
    return builder.encodedFragment(
      "/${center.longitude()}/${center.latitude()}/${camera.zoom}/${camera.bearing}/${camera.pitch}"
    ).build().toString()
  }
}

/** The telemetry opt-in, kept across maps in the app's shared preferences (on by default). */
private class PreferenceTelemetry(context: Context) : MapTelemetry {
  private val prefs = context.getSharedPreferences("mapbox_telemetry", Context.MODE_PRIVATE)
  override fun setUserTelemetryRequestState(enabled: Boolean) {
    prefs.edit().putBoolean("telemetry_enabled", enabled).apply()
  }
  override fun getUserTelemetryRequestState(): Boolean = prefs.getBoolean("telemetry_enabled", true)
}
