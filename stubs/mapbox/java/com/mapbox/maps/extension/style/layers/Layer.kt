// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: style layers.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.LayerPosition
import com.mapbox.maps.MapboxStyleManager
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.properties.generated.LayerProperty

/**
 * A style layer. Its property setters keep what they were given in [properties], by style name
 * ("line-color", "filter", "minzoom", ...): expressions in their nested-list form, enums as their
 * style value ("bottom"), colour ints as `["rgba", r, g, b, a]`, lists and scalars as given.
 */
abstract class Layer {
  abstract val layerId: String

  /** The id of the source the layer draws, or null for a layer without one. */
  open val sourceId: String? get() = null

  val properties: MutableMap<String, Any?> = LinkedHashMap()

  protected fun put(name: String, value: Any?) {
    properties[name] = when (value) {
      is Expression -> value.toValue()
      is LayerProperty -> value.value
      else -> value
    }
  }

  protected fun putColor(name: String, color: Int) = put(name, Expression.color(color))

  override fun toString() = "${javaClass.simpleName}($layerId, $properties)"
}

/** Adds [layer] on top of the style's layers (an id already taken is refused and logged). */
fun MapboxStyleManager.addLayer(layer: Layer) {
  insertLayer(layer, null)
}

/** Adds [layer] just above the layer [aboveLayerId] (on top if the style lacks that layer). */
fun MapboxStyleManager.addLayerAbove(layer: Layer, aboveLayerId: String?) {
  insertLayer(layer, LayerPosition(aboveLayerId, null, null))
}

/** The style's layer [layerId] if it is a [T], else null. */
inline fun <reified T : Layer> MapboxStyleManager.getLayerAs(layerId: String): T? = getLayer(layerId) as? T
