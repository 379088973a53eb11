// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the style's layers, sources and images.
package com.mapbox.maps

import android.graphics.Bitmap
import android.util.Log
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource

/**
 * The style's state: layers in drawing order (bottom first), GeoJSON sources and images. Changes
 * that the real style refuses (a second layer or source with a taken id, a move of a missing
 * layer, removing a source a layer still uses) are logged and give an error result, not an
 * exception.
 */
open class MapboxStyleManager internal constructor() {
  private val layers = mutableListOf<Layer>()
  private val sources = LinkedHashMap<String, GeoJsonSource>()
  private val images = LinkedHashMap<String, Bitmap>()

  /** The layer ids in drawing order, bottom first. */
  val styleLayers: List<String> get() = layers.map { it.layerId }

  /** The source ids, in the order they were added. */
  val styleSources: List<String> get() = sources.keys.toList()

  /** The image ids, in the order they were added. */
  val styleImages: List<String> get() = images.keys.toList()

  fun styleLayerExists(layerId: String): Boolean = layers.any { it.layerId == layerId }

  /** The layer object with [layerId] (the same object that was added), or null. */
  fun getLayer(layerId: String): Layer? = layers.firstOrNull { it.layerId == layerId }

  fun getSource(sourceId: String): GeoJsonSource? = sources[sourceId]

  internal fun insertLayer(layer: Layer, position: LayerPosition?): Expected<String, Unit> {
    if (styleLayerExists(layer.layerId)) return fail("Layer ${layer.layerId} already exists")
    layers.add(layer)
    if (position != null) moveStyleLayer(layer.layerId, position)
    return Expected.value(Unit)
  }

  internal fun insertSource(source: GeoJsonSource): Expected<String, Unit> {
    if (source.sourceId in sources) return fail("Source ${source.sourceId} already exists")
    sources[source.sourceId] = source
    return Expected.value(Unit)
  }

  fun removeStyleLayer(layerId: String): Expected<String, Unit> =
    if (layers.removeAll { it.layerId == layerId }) Expected.value(Unit) else fail("Layer $layerId is not in the style")

  /**
   * Moves the layer just above `position.above`, else just below `position.below`, else to index
   * `position.at` (bottom = 0); a missing anchor layer leaves the layer where it is.
   */
  fun moveStyleLayer(layerId: String, position: LayerPosition?): Expected<String, Unit> {
    val layer = getLayer(layerId) ?: return fail("Layer $layerId is not in the style")
    val above = position?.above
    val below = position?.below
    val at = position?.at
    if (above == null && below == null && at == null) return Expected.value(Unit)
    val anchor = above ?: below
    if (anchor != null && !styleLayerExists(anchor)) return fail("Layer $anchor is not in the style")
    layers.remove(layer)
    val index = when {
      above != null -> layers.indexOfFirst { it.layerId == above } + 1
      below != null -> layers.indexOfFirst { it.layerId == below }
      else -> at!!.coerceIn(0, layers.size)
    }
    layers.add(index, layer)
    return Expected.value(Unit)
  }

  fun removeStyleSource(sourceId: String): Expected<String, Unit> {
    if (sourceId !in sources) return fail("Source $sourceId is not in the style")
    layers.firstOrNull { it.sourceId == sourceId }?.let { return fail("Source $sourceId is in use by layer ${it.layerId}") }
    sources.remove(sourceId)
    return Expected.value(Unit)
  }

  fun addImage(imageId: String, bitmap: Bitmap): Expected<String, Unit> {
    images[imageId] = bitmap
    return Expected.value(Unit)
  }

  fun removeStyleImage(imageId: String): Expected<String, Unit> =
    if (images.remove(imageId) != null) Expected.value(Unit) else fail("Image $imageId is not in the style")

  /** The bitmap added under [imageId], or null. */
  fun getStyleImage(imageId: String): Bitmap? = images[imageId]

  fun hasStyleImage(imageId: String): Boolean = imageId in images

  private fun fail(message: String): Expected<String, Unit> {
    Log.w("Style", message)
    return Expected.error(message)
  }

  override fun toString() = "Style(layers=$styleLayers, sources=$styleSources, images=$styleImages)"
}

/**
 * The app style named by [styleURI]. It starts with plain base layers, bottom first: [BASE_LAYERS]
 * ("background", "water", "road", "road-label").
 */
class Style internal constructor(val styleURI: String) : MapboxStyleManager() {
  /** The base style's source attributions, as HTML anchors. */
  val styleSourceAttributions: List<String> = listOf(
    "<a href=\"https://tiles.example.org/about/\" target=\"_blank\">&copy; Example Tiles</a>",
    "<a href=\"https://data.example.org/copyright\" target=\"_blank\">&copy; Map data contributors</a>",
    "<a href=\"https://tiles.example.org/map-feedback/contribute\" target=\"_blank\">Improve this map</a>",
  )

  init {
    BASE_LAYERS.forEach { insertLayer(BaseLayer(it), null) }
  }

  private class BaseLayer(override val layerId: String) : Layer()

  companion object {
    val BASE_LAYERS = listOf("background", "water", "road", "road-label")
  }
}
