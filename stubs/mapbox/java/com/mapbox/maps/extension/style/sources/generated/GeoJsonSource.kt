// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: GeoJSON sources and their clusters.
package com.mapbox.maps.extension.style.sources.generated

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.Mercator
import kotlin.math.floor
import kotlin.math.hypot

/**
 * A GeoJSON source: its [features] (from a feature collection, a feature or JSON text) and cluster
 * settings. A clustered source shows, at a zoom up to [clusterMaxZoom], its point features grouped
 * greedily (in data order, each group the ungrouped points within [clusterRadius] pixels of its
 * first point at that whole zoom); a group of two or more is one point feature at the group's
 * mean position with properties `cluster`=true, `cluster_id` and `point_count`.
 */
class GeoJsonSource private constructor(builder: Builder) {
  val sourceId: String = builder.sourceId
  val cluster: Boolean = builder.cluster
  val clusterRadius: Long = builder.clusterRadius
  val clusterMaxZoom: Long = builder.clusterMaxZoom

  /** The source's features as last given. */
  var features: List<Feature> = builder.features
    private set

  fun featureCollection(featureCollection: FeatureCollection) = apply { features = featureCollection.features() ?: emptyList() }

  fun data(json: String) = apply { features = parse(json) }

  override fun toString() = "GeoJsonSource($sourceId, ${features.size} features, cluster=$cluster)"

  /** The features as drawn at [zoom]: clustered when the source clusters at that zoom. */
  fun renderedFeatures(zoom: Double): List<Feature> {
    val z = floor(zoom).toInt()
    if (!cluster || z > clusterMaxZoom) return features
    val all = features
    val drawn = all.filter { it.geometry() !is Point }.toMutableList()
    for (group in groups(z)) {
      if (group.size == 1) { drawn.add(all[group[0]]); continue }
      val points = group.map { all[it].geometry() as Point }
      val x = points.sumOf { Mercator.x(it.longitude(), 0.0) } / points.size
      val y = points.sumOf { Mercator.y(it.latitude(), 0.0) } / points.size
      val id = (group[0].toLong() shl 5) + z
      val properties = JsonObject().apply {
        addProperty("cluster", true)
        addProperty("cluster_id", id)
        addProperty("point_count", group.size)
      }
      drawn.add(Feature.fromGeometry(Point.fromLngLat(Mercator.lng(x, 0.0), Mercator.lat(y, 0.0)), properties, id.toString()))
    }
    return drawn
  }

  /** The zoom at which the cluster [clusterId] (as drawn now) splits, or null if there is none. */
  fun clusterExpansionZoom(clusterId: Long): Double? {
    val z = (clusterId and 31).toInt()
    val seed = (clusterId shr 5).toInt()
    val members = groups(z).firstOrNull { it.size > 1 && it[0] == seed } ?: return null
    for (next in z + 1..clusterMaxZoom.toInt()) {
      val groups = groups(next)
      if (members.map { m -> groups.indexOfFirst { m in it } }.toSet().size > 1) return next.toDouble()
    }
    return clusterMaxZoom + 1.0
  }

  /** Greedy groups of the point features' indices at whole zoom [z]. */
  private fun groups(z: Int): List<List<Int>> {
    val all = features
    val points = all.indices.filter { all[it].geometry() is Point }
    val xy = points.associateWith { i ->
      val p = all[i].geometry() as Point
      Mercator.x(p.longitude(), z.toDouble()) to Mercator.y(p.latitude(), z.toDouble())
    }
    val grouped = HashSet<Int>()
    val groups = mutableListOf<List<Int>>()
    for (i in points) {
      if (!grouped.add(i)) continue
      val (x, y) = xy.getValue(i)
      val group = mutableListOf(i)
      for (j in points) {
        if (j in grouped) continue
        val (x2, y2) = xy.getValue(j)
        if (hypot(x2 - x, y2 - y) <= clusterRadius) { group.add(j); grouped.add(j) }
      }
      groups.add(group)
    }
    return groups
  }

  class Builder(val sourceId: String) {
    internal var features: List<Feature> = emptyList()
    internal var cluster = false
    internal var clusterRadius = 50L
    internal var clusterMaxZoom = 14L

    fun featureCollection(featureCollection: FeatureCollection) = apply { features = featureCollection.features() ?: emptyList() }
    fun data(json: String) = apply { features = parse(json) }
    fun cluster(cluster: Boolean) = apply { this.cluster = cluster }
    fun clusterRadius(radius: Long) = apply { clusterRadius = radius }
    fun clusterMaxZoom(maxZoom: Long) = apply { clusterMaxZoom = maxZoom }
    fun build() = GeoJsonSource(this)
  }

  private companion object {
    /** The features of GeoJSON text: a feature collection, a feature or a bare geometry. */
    fun parse(json: String): List<Feature> = try {
      when (JsonParser.parseString(json).asJsonObject.get("type")?.asString) {
        "FeatureCollection" -> FeatureCollection.fromJson(json).features() ?: emptyList()
        "Feature" -> listOf(Feature.fromJson(json))
        else -> listOf(Feature.fromJson("{\"type\":\"Feature\",\"properties\":{},\"geometry\":$json}"))
      }
    } catch (e: Exception) {
      Log.e("GeoJsonSource", "Invalid GeoJSON data", e)
      emptyList()
    }
  }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit = {}): GeoJsonSource = GeoJsonSource.Builder(id).apply(block).build()
