/*
 * Keeps one Mapbox symbol layer of route-code pill labels in step with features from React Native.
 * setFeatures stores the collection and draws a pill bitmap into the style for each icon id not
 * yet there. It also drops bitmaps that no feature names, then creates or refreshes one GeoJSON
 * source. addToMap draws pending images and adds the source and layer, and removeFromMap takes
 * them back out. mGeoJsonSource is kept after removal, so a later addToMap re-adds the same
 * source.
 */
package nz.prilavia.at.atmobile.map.components

import android.graphics.Bitmap
import android.util.Log
import com.facebook.react.uimanager.ThemedReactContext
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.gte
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import nz.prilavia.at.atmobile.R
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.constants.MapConstants
import nz.prilavia.at.atmobile.map.images.ATMRouteLabel
import nz.prilavia.at.atmobile.utils.ColorUtils

class ATMRouteLabels(context: ThemedReactContext): ATMAbstractView(context) {
  companion object {
    private const val ROUTE_LABEL_LAYER_ID = "route-labels-layer-id"
    private const val ROUTE_LABEL_SOURCE_ID = "route-labels-source-id"
  }

  /**
   * Null until setFeatures runs; createGeoJsonSource dereferences it with !!, so it must be set
   * before that call.
   */
  private var mFeatureCollection: FeatureCollection? = null
  private var mGeoJsonSource: GeoJsonSource? = null
  /**
   * Icon ids this view has added to the map style; used to skip rebuilding a bitmap and to know
   * what to remove.
   */
  private val mImages = arrayListOf<String>()

  override val LOG_TAG: String = "ATMRouteLabels"

  private fun createGeoJsonSource(): GeoJsonSource {
    mGeoJsonSource?.let {
      Log.d(LOG_TAG, "Updating the GeoJson source for source $ROUTE_LABEL_SOURCE_ID with ${mFeatureCollection!!.features()?.size ?: "no"} features")
      it.featureCollection(mFeatureCollection!!)
    } ?: run {
      Log.d(LOG_TAG, "Creating a new GeoJson source for source $ROUTE_LABEL_SOURCE_ID with ${mFeatureCollection!!.features()?.size ?: "no"} features")
      mGeoJsonSource = geoJsonSource(ROUTE_LABEL_SOURCE_ID) {
        featureCollection(mFeatureCollection!!)
      }
    }
    return mGeoJsonSource!!
  }

  private fun createLayer(): SymbolLayer {
    // The system font scale sizes both pill and text, e.g. a scale of 1.3 gives icons at 1.3 times
    // size and text at 15.6.
    val fontScale = context.resources.configuration.fontScale.toDouble()
    // Features show only at or above MIN_ZOOM_LEVEL_FOR_ROUTE_LABEL; icon id, text colour, label
    // text and text offset are read per feature from properties ATMRouteLabelsManager sets.
    return SymbolLayer(ROUTE_LABEL_LAYER_ID, ROUTE_LABEL_SOURCE_ID)
      .filter(gte { zoom(); literal(MapConstants.MIN_ZOOM_LEVEL_FOR_ROUTE_LABEL) })
      .iconAllowOverlap(true)
      .iconAnchor(IconAnchor.CENTER)
      .iconImage(get("icon"))
      .iconSize(fontScale)

      .textAllowOverlap(true)
      .textColor(get("textColor"))
      .textField(get("routeCode"))
      .textFont(listOf("Open Sans Bold"))
      .textSize(fontScale * 12.0)
      .textOffset(get("textOffset"))
  }

  fun addToMap(mapView: ATMMapView) {
    Log.d(LOG_TAG, "Adding to a map view")
    mMapView = mapView
    mapView.mapboxMap.getStyle { style ->
      addImagesToMapStyle(style)
      // Without features there is nothing to build a source from; setFeatures creates and adds the
      // source later in that case.
      if (mFeatureCollection != null) {
        Log.d(LOG_TAG, "Adding source $ROUTE_LABEL_SOURCE_ID")
        style.addSource(mGeoJsonSource ?: createGeoJsonSource())
      }
      mBelowLayerId = ATMJourneyMarkers.STOPS_LAYER_ID
      style.addLayer(createLayer())
      // moveStyleLayer needs the layer already in the style, so it follows addLayer.
      style.moveStyleLayer(ROUTE_LABEL_LAYER_ID, getLayerPosition())
    }
  }

  fun removeFromMap() {
    Log.d(LOG_TAG, "Removing from a map view")
    mMapView?.mapboxMap?.getStyle { style ->
      mImages.forEach {
        style.removeStyleImage(it)
      }
      mImages.clear()
      style.removeStyleLayer(ROUTE_LABEL_LAYER_ID)
      style.removeStyleSource(ROUTE_LABEL_SOURCE_ID)
    }
    mMapView = null
  }

  private fun getImageFromFeature(feature: Feature): Bitmap {
    val fillColor = feature.getStringProperty("fillColor")
    val stackColors = arrayListOf<Int>()
    feature.getProperty("stackColors").asJsonArray.forEach {
      stackColors += ColorUtils.getColorOrDefault(context, it.asString, R.color.shore)
    }
    return ATMRouteLabel.getLabelPill(
      context,
      ColorUtils.getColorOrDefault(context, fillColor, R.color.shore),
      stackColors,
      feature.getStringProperty("routeCode").length
    )
  }

  private fun addImagesToMapStyle(style: Style) {
    mFeatureCollection?.let { featureCollection ->
      val newImages = mutableListOf<String>()
      var count = 0
      // Only the first feature per icon id counts, and only ids missing from mImages get a bitmap:
      // with mImages {a, b} and icons a, c, c, c is drawn once, b is removed and mImages ends as
      // {a, c}.
      featureCollection.features()?.forEach { feature ->
        feature.getStringProperty("icon").let {
          if (!newImages.contains(it))
          {
            newImages.add(it)
            if (!mImages.contains(it))
            {
              Log.d(LOG_TAG, "Adding image $it")
              style.addImage(it, getImageFromFeature(feature))
              count++
              mImages.add(it)
            }
          }
        }
      }
      // Remove images that no longer have a feature associated with them
      val removeList = mutableListOf<String>()
      mImages.forEach {
        if (!newImages.contains(it))
        {
          style.removeStyleImage(it)
          removeList.add(it)
        }
      }
      mImages.removeAll(removeList.toSet())
      Log.d(LOG_TAG, "$count images added and ${removeList.size} removed")
    }
  }

  fun setFeatures(featureCollection: FeatureCollection) {
    Log.d(LOG_TAG, "Adding ${featureCollection.features()?.size ?: "no"} features")
    mFeatureCollection = featureCollection
    mMapView?.mapboxMap?.getStyle { style ->
      addImagesToMapStyle(style)
    }
    // Checked before createGeoJsonSource, which assigns mGeoJsonSource; an existing source is only
    // updated in place, so it is not added again.
    val isNewSource = mGeoJsonSource == null
    createGeoJsonSource()
    // A source made after the view went on a map is added under the layer that reads it.
    if (isNewSource) mMapView?.mapboxMap?.getStyle { style -> style.addSource(mGeoJsonSource!!) }
  }
}
