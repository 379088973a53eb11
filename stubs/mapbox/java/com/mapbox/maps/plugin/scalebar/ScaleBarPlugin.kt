// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: the scale bar plugin (draws nothing).
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate

/** The map's scale bar; only whether it is shown. */
class ScaleBarPlugin internal constructor() {
  var enabled: Boolean = true
}

val MapPluginProviderDelegate.scalebar: ScaleBarPlugin
  get() = getPlugin("scalebar") { ScaleBarPlugin() }
