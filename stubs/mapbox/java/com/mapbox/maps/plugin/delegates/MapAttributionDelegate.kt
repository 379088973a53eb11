// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: what an attribution dialog asks of the map.
package com.mapbox.maps.plugin.delegates

import android.content.Context
import com.mapbox.maps.module.MapTelemetry
import com.mapbox.maps.plugin.attribution.Attribution
import com.mapbox.maps.plugin.attribution.AttributionParserConfig

interface MapAttributionDelegate {
  fun telemetry(): MapTelemetry
  fun parseAttributions(context: Context, config: AttributionParserConfig): List<Attribution>
  fun buildMapBoxFeedbackUrl(context: Context): String
}
