package nz.prilavia.at.atmobile.map.components

import android.util.Log
import com.facebook.react.uimanager.ThemedReactContext
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.mapbox.geojson.Point
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.events.TopupLocationClickEvent

class ATMTopupLocations (context: ThemedReactContext, private val mManager: ATMTopupLocationsManager) :
  ATMAbstractView(context) {
  override val LOG_TAG: String = "ATMTopupLocations"

  private val SOURCE_ID = "topupMarkerSource"
  private val MARKER_LAYER_ID = "topupMarkerLayer"

  private var mGeoJsonSource: GeoJsonSource? = null

  /**
   * We are adding a GeoJSON marker layer to the map to render the topup locations markers.
   */
  fun addToMap(mapView: ATMMapView) {
    Log.d(LOG_TAG, "Adding to a map view")

    mMapView = mapView

    // The source is added before the layer because the layer refers to SOURCE_ID. Without features
    // nothing is drawn yet, and an exception is recorded; the first setFeatures then adds them.
    mapView.mapboxMap.getStyle {
      if (mGeoJsonSource != null) {
        it.addSource(mGeoJsonSource!!)
        it.addLayer(createMarkerLayer())
      } else {
        Log.e(LOG_TAG, "Error: Cannot add layer to map without a data source")
        Firebase.crashlytics.log("Map layer render error: Cannot add layer to map without a data source")
        Firebase.crashlytics.recordException(Exception("Map Layer Render Error"))
      }
    }
  }

  fun removeFromMap() {
    Log.d(LOG_TAG, "Removing from a map view")

    // The layer goes first because it still uses the source.
    mMapView?.mapboxMap?.getStyle {
      it.removeStyleLayer(MARKER_LAYER_ID)
      it.removeStyleSource(SOURCE_ID)
    }
    mMapView = null
  }

  fun setFeatures(geoJsonString: String) {
    Log.d(LOG_TAG, "Setting new features")

    // Later calls update the existing source in place. The first call builds the source, and
    // addToMap puts it on the map, at once when the view is already on one.
    if (mGeoJsonSource != null) {
      mGeoJsonSource!!.data(geoJsonString)
    } else {
      mGeoJsonSource = GeoJsonSource.Builder(SOURCE_ID).data(geoJsonString).build()
      mMapView?.let { addToMap(it) }
    }
  }

  fun onMapClick(point: Point) {
    val mapboxMap = mMapView?.mapboxMap

    if (mapboxMap != null) {
      // Only the marker layer at the tapped pixel is queried. A hit sends the first feature, and a
      // miss sends a null event to deselect. Query errors send no event.
      mapboxMap.queryRenderedFeatures(
        RenderedQueryGeometry(mapboxMap.pixelForCoordinate(point)),
        RenderedQueryOptions(listOf(MARKER_LAYER_ID), null)
      ) { markerFeatures ->
        if (markerFeatures.isError) {
          Log.e(LOG_TAG, "Error: ${markerFeatures.error}")
          Firebase.crashlytics.log("Rendered features query error: ${markerFeatures.error}")
          Firebase.crashlytics.recordException(Exception("Query Rendered Features Error"))
        } else if (markerFeatures.isValue) {
          val feature = markerFeatures.value?.firstOrNull()
          if (feature != null) {
            Log.d(LOG_TAG, "Topup location marker clicked: " + feature.queriedFeature.feature.id())
            mManager.sendEvent(id, TopupLocationClickEvent(feature.queriedFeature.feature))
          } else {
            Log.d(LOG_TAG, "Topup location maker deselected, map clicked")
            mManager.sendEvent(id, TopupLocationClickEvent(null))
          }
        }
      }
    }
  }

  /**
   * Each feature's "icon" property names its image. The bottom anchor sets the icon's base on the
   * point, and overlap keeps crowded markers visible.
   */
  private fun createMarkerLayer(): SymbolLayer = SymbolLayer(MARKER_LAYER_ID, SOURCE_ID)
    .iconAllowOverlap(true)
    .iconAnchor(IconAnchor.BOTTOM)
    .iconImage(get("icon"))
}
