// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: enumerated layer property values.
package com.mapbox.maps.extension.style.layers.properties.generated

/** A property value with its style-spec spelling in [value]. */
interface LayerProperty {
  val value: String
}

enum class IconAnchor(override val value: String) : LayerProperty {
  CENTER("center"), LEFT("left"), RIGHT("right"), TOP("top"), BOTTOM("bottom"),
  TOP_LEFT("top-left"), TOP_RIGHT("top-right"), BOTTOM_LEFT("bottom-left"), BOTTOM_RIGHT("bottom-right"),
}

enum class LineCap(override val value: String) : LayerProperty {
  BUTT("butt"), ROUND("round"), SQUARE("square"),
}

enum class LineJoin(override val value: String) : LayerProperty {
  BEVEL("bevel"), ROUND("round"), MITER("miter"), NONE("none"),
}
