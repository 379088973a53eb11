// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: circle, symbol, line and fill layers.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin

/**
 * These layer classes carry only the setters listed. The SDK's layers also offer visibility, and
 * every layer type has minZoom and maxZoom, but here only LineLayer and FillLayer have the zoom
 * setters.
 */
class CircleLayer(override val layerId: String, override val sourceId: String) : Layer() {
  fun filter(filter: Expression) = apply { put("filter", filter) }
  fun circleRadius(radius: Double) = apply { put("circle-radius", radius) }
  fun circleRadius(radius: Expression) = apply { put("circle-radius", radius) }
  fun circleColor(color: Int) = apply { putColor("circle-color", color) }
  fun circleColor(color: Expression) = apply { put("circle-color", color) }
  fun circleSortKey(key: Expression) = apply { put("circle-sort-key", key) }
  fun circleStrokeColor(color: Int) = apply { putColor("circle-stroke-color", color) }
  fun circleStrokeColor(color: Expression) = apply { put("circle-stroke-color", color) }
  fun circleStrokeWidth(width: Double) = apply { put("circle-stroke-width", width) }
  fun circleStrokeWidth(width: Expression) = apply { put("circle-stroke-width", width) }
}

class SymbolLayer(override val layerId: String, override val sourceId: String) : Layer() {
  fun filter(filter: Expression) = apply { put("filter", filter) }
  fun symbolSortKey(key: Expression) = apply { put("symbol-sort-key", key) }
  fun iconAllowOverlap(allow: Boolean) = apply { put("icon-allow-overlap", allow) }
  fun iconAnchor(anchor: IconAnchor) = apply { put("icon-anchor", anchor) }
  fun iconImage(image: String) = apply { put("icon-image", image) }
  fun iconImage(image: Expression) = apply { put("icon-image", image) }
  fun iconOffset(offset: List<Double>) = apply { put("icon-offset", offset) }
  fun iconOffset(offset: Expression) = apply { put("icon-offset", offset) }
  fun iconSize(size: Double) = apply { put("icon-size", size) }
  fun iconSize(size: Expression) = apply { put("icon-size", size) }
  fun textAllowOverlap(allow: Boolean) = apply { put("text-allow-overlap", allow) }
  fun textColor(color: Int) = apply { putColor("text-color", color) }
  fun textColor(color: Expression) = apply { put("text-color", color) }
  fun textField(field: Expression) = apply { put("text-field", field) }
  fun textFont(font: List<String>) = apply { put("text-font", font) }
  fun textOffset(offset: Expression) = apply { put("text-offset", offset) }
  fun textSize(size: Double) = apply { put("text-size", size) }
  fun textTranslate(translate: List<Double>) = apply { put("text-translate", translate) }
}

class LineLayer(override val layerId: String, override val sourceId: String) : Layer() {
  fun minZoom(minZoom: Double) = apply { put("minzoom", minZoom) }
  fun maxZoom(maxZoom: Double) = apply { put("maxzoom", maxZoom) }
  fun lineCap(cap: LineCap) = apply { put("line-cap", cap) }
  fun lineJoin(join: LineJoin) = apply { put("line-join", join) }
  fun lineColor(color: String) = apply { put("line-color", color) }
  fun lineWidth(width: Double) = apply { put("line-width", width) }
  fun lineOpacity(opacity: Double) = apply { put("line-opacity", opacity) }
  fun lineDasharray(dashArray: List<Double>) = apply { put("line-dasharray", dashArray) }
  fun lineSortKey(key: Double) = apply { put("line-sort-key", key) }
}

class FillLayer(override val layerId: String, override val sourceId: String) : Layer() {
  fun minZoom(minZoom: Double) = apply { put("minzoom", minZoom) }
  fun maxZoom(maxZoom: Double) = apply { put("maxzoom", maxZoom) }
  fun fillColor(color: String) = apply { put("fill-color", color) }
  fun fillOpacity(opacity: Double) = apply { put("fill-opacity", opacity) }
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit) = LineLayer(layerId, sourceId).apply(block)

fun fillLayer(layerId: String, sourceId: String, block: FillLayer.() -> Unit) = FillLayer(layerId, sourceId).apply(block)
