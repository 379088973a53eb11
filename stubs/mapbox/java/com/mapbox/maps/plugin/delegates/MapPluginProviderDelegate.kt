// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the map's plugin registry.
package com.mapbox.maps.plugin.delegates

interface MapPluginProviderDelegate {
  /** The plugin registered under [id] on this map, made by [create] on first use. */
  fun <T : Any> getPlugin(id: String, create: () -> T): T
}
