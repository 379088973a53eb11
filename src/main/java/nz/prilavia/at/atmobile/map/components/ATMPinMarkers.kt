/*
 * Draws transport features on a Mapbox map, as small coloured dots at middle zoom and as icon pins
 * with optional count badges at higher zoom, and reports taps on pins. setPrefixId derives the
 * source and layer ids; setFeatures stores the features and builds or refreshes the GeoJSON
 * source; addToMap registers the pin bitmaps and adds the source and both layers to the style. The
 * layers and the bitmaps read the same feature properties: "type", "color", "icon" and
 * "badgeText". removeFromMap undoes addToMap and clears the map reference, so later calls that
 * reach the map through it do nothing.
 */
package nz.prilavia.at.atmobile.map.components

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import com.facebook.react.uimanager.ThemedReactContext
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.dsl.generated.all
import com.mapbox.maps.extension.style.expressions.dsl.generated.gte
import com.mapbox.maps.extension.style.expressions.dsl.generated.switchCase
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import nz.prilavia.at.atmobile.R
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.constants.MapConstants
import nz.prilavia.at.atmobile.map.events.PinMarkerClickEvent
import nz.prilavia.at.atmobile.map.images.ATMTransportPin

class ATMPinMarkers(context: ThemedReactContext?, private val mManager: ATMPinMarkersManager) :
    ATMAbstractView(context) {

    override val LOG_TAG = "ATMPinMarkers"

    /**
     * All three ids are set together in setPrefixId; addToMap, removeFromMap and setFeatures treat
     * an initialized mSourceId as proof that the prefix has been set.
     */
    private lateinit var mDotLayerId: String

    /**
     * Holds the last collection given to setFeatures; it feeds both the source and the choice of
     * which bitmaps the style needs.
     */
    private lateinit var mFeatureCollection: FeatureCollection

    /**
     * Made once and then updated in place, so the style keeps the same source object when the
     * features change.
     */
    private lateinit var mGeoJsonSource: GeoJsonSource

    private lateinit var mPinLayerId: String

    private lateinit var mPrefixId: String

    private lateinit var mSourceId: String

    /**
     * Holds the id of each image this view has put into the style, so stale ones can be removed
     * later; the set keeps each id once.
     */
    private var mImages: MutableSet<String> = LinkedHashSet()

    /**
     * Reads mFeatureCollection and mSourceId, so both must be set before the call. A second call
     * pushes the new features into the existing source instead of making another source with the
     * same id.
     */
    private fun createGeoJsonSource(): GeoJsonSource {
        if (this::mGeoJsonSource.isInitialized) {
            Log.d(
                LOG_TAG,
                "Updating the GeoJson source for source $mSourceId with ${mFeatureCollection.features()?.size ?: "no"} features"
            )
            mGeoJsonSource.featureCollection(mFeatureCollection)
        } else {
            Log.d(
                LOG_TAG,
                "Creating a new GeoJson source for source $mSourceId with ${mFeatureCollection.features()?.size ?: "no"} features"
            )
            mGeoJsonSource = geoJsonSource(mSourceId) {
                featureCollection(mFeatureCollection)
            }
        }
        return mGeoJsonSource
    }

    /**
     * Dots show only from the dot zoom up to, but not including, the pin zoom, and pins from the
     * pin zoom up, so a feature never shows as both at one zoom. The two bike parking types get
     * fixed colours and every other type uses its own "color" property.
     */
    private fun createDotLayer(): CircleLayer {
        return CircleLayer(mDotLayerId, mSourceId).apply {
            filter(
                all {
                    gte {
                        zoom()
                        literal(MapConstants.MIN_ZOOM_LEVEL_FOR_TRANSPORT_DOTS)
                    }
                    lt {
                        zoom()
                        literal(MapConstants.MIN_ZOOM_LEVEL_FOR_TRANSPORT_PINS)
                    }
                }
            )
            circleRadius(3.0)
            circleColor(
                switchCase {
                    eq {
                        get("type")
                        literal(PinType.BIKE_PARKING_AT.value)
                    }
                    color(context.resources.getColor(R.color.parking_AT, null))
                    eq {
                        get("type")
                        literal(PinType.BIKE_PARKING_LOCKY_DOCK.value)
                    }
                    color(context.resources.getColor(R.color.parking_lockyDock_secondary, null))
                    get("color")
                }
            )
            circleStrokeColor(context.resources.getColor(R.color.white, null))
            circleStrokeWidth(1.0)
        }
    }

    private fun createPinLayer(): SymbolLayer {
        // Text size, text shift, icon size and icon offsets all scale with the system font scale;
        // for example, a scale of 1.3 gives a text size of 13.0 and an icon size of 1.3.
        val fontScale = context.resources.configuration.fontScale
        return SymbolLayer(mPinLayerId, mSourceId).apply {
            filter(
                gte {
                    zoom()
                    literal(MapConstants.MIN_ZOOM_LEVEL_FOR_TRANSPORT_PINS)
                }
            )
            textAllowOverlap(true)
            textColor(context.resources.getColor(R.color.white, null))
            // These are string comparisons, so "3" and "5+" are greater than "1" but "1" is not,
            // and a single item shows no badge text.
            textField(
                switchCase {
                    all {
                        has("badgeText")
                        gt {
                            get("badgeText")
                            literal("1")
                        }
                    }
                    get("badgeText")
                    literal("")
                }
            )
            textFont(listOf("Open Sans Bold"))
            textSize(10.0 * fontScale)
            // The same three cases drive textOffset, iconImage and iconOffset. The "5+" test must
            // come first because "5+" also passes the greater-than-"1" test. For example,
            // badgeText "3" gives a text offset of [1.0, -3.4], the "_small" image and an icon
            // offset of [4 × scale, 2 × scale].
            textOffset(
                switchCase {
                    all {
                        has("badgeText")
                        eq {
                            get("badgeText")
                            literal("5+")
                        }
                    }
                    literal(listOf(1.3, -3.4))
                    all {
                        has("badgeText")
                        gt {
                            get("badgeText")
                            literal("1")
                        }
                    }
                    literal(listOf(1.0, -3.4))
                    literal(listOf(0.0, 0.0))
                }
            )
            textTranslate(listOf(fontScale.toDouble(), fontScale.toDouble()))
            iconAllowOverlap(true)
            // These image ids must match the ids registered in addImagesToMapStyle, which uses the
            // same "_small" and "_large" suffixes.
            iconImage(
                switchCase {
                    all {
                        has("badgeText")
                        eq {
                            get("badgeText")
                            literal("5+")
                        }
                    }
                    concat {
                        get("icon")
                        literal("_large")
                    }
                    all {
                        has("badgeText")
                        gt {
                            get("badgeText")
                            literal("1")
                        }
                    }
                    concat {
                        get("icon")
                        literal("_small")
                    }
                    get("icon")
                }
            )
            iconAnchor(IconAnchor.BOTTOM)
            iconOffset(
                switchCase {
                    all {
                        has("badgeText")
                        eq {
                            get("badgeText")
                            literal("5+")
                        }
                    }
                    literal(listOf(fontScale * 6.5, fontScale * 2.0))
                    all {
                        has("badgeText")
                        gt {
                            get("badgeText")
                            literal("1")
                        }
                    }
                    literal(listOf(fontScale * 4.0, fontScale * 2.0))
                    literal(listOf(0.0, fontScale * 2.0))
                }
            )
            iconSize(fontScale.toDouble())
        }
    }

    /**
     * Images are added before the layers so that the icon ids resolve. If no features have been
     * set yet, the layers go in without their source, and setFeatures adds the source later
     * through its new-source branch.
     */
    fun addToMap(mapView: ATMMapView) {
        Log.d(LOG_TAG, "Adding to a map view")
        mMapView = mapView
        mapView.getMapboxMap().getStyle { mapStyle ->
            addImagesToMapStyle(mapStyle)
            if (this::mSourceId.isInitialized) {
                if (this::mFeatureCollection.isInitialized) {
                    Log.d(LOG_TAG, "Adding source $mSourceId")
                    mapStyle.addSource(
                        if (this::mGeoJsonSource.isInitialized) mGeoJsonSource else createGeoJsonSource()
                    )
                }
                // When no below-layer id was given, the user-location layer id is used as the
                // reference for placing the dot layer.
                if (mBelowLayerId == null) {
                    mBelowLayerId = MapConstants.LAYERS_USER_LOCATION_ID
                }
                mapStyle.addLayerInPosition(createDotLayer())
                // Keeps the pin layer directly above the dot layer.
                mapStyle.addLayerAbove(createPinLayer(), mDotLayerId)
            }
        }
    }

    /**
     * Removes the images first, then both layers before their source, because a style will not
     * remove a source that layers still use.
     */
    fun removeFromMap() {
        Log.d(LOG_TAG, "Removing from a map view")
        mMapView?.getMapboxMap()?.getStyle { mapStyle ->
            for (image in mImages) {
                mapStyle.removeStyleImage(image)
            }
            if (this::mSourceId.isInitialized) {
                mapStyle.removeStyleLayer(mDotLayerId)
                mapStyle.removeStyleLayer(mPinLayerId)
                mapStyle.removeStyleSource(mSourceId)
            }
        }
        // The style request already holds the map, so clearing the reference here does not stop
        // the removal above.
        mMapView = null
    }

    /**
     * Queries only at or above the pin zoom, because pins are hidden below it. The tap is turned
     * into screen pixels and only the pin layer is queried. The first hit, if any, is sent to the
     * manager under this view's id; an empty result sends nothing.
     */
    fun onMapClick(point: Point) {
        val mapboxMap = mMapView?.getMapboxMap()
        val mapZoom = mapboxMap?.cameraState?.zoom
        if (mapboxMap != null && mapZoom != null && mapZoom >= MapConstants.MIN_ZOOM_LEVEL_FOR_TRANSPORT_PINS) {
            val screenCoordinate = mapboxMap.pixelForCoordinate(point)
            val geometry = RenderedQueryGeometry(screenCoordinate)
            val filterOptions = RenderedQueryOptions(listOf(mPinLayerId), null)
            mapboxMap.queryRenderedFeatures(geometry, filterOptions) { expected ->
                if (expected.isError) {
                    Log.e(LOG_TAG, "Error: ${expected.error}")
                    // Query errors go to Crashlytics and send no click event.
                    Firebase.crashlytics.log("Rendered features query error: ${expected.error}")
                    Firebase.crashlytics.recordException(Exception("Query Rendered Features Error"))
                } else if (expected.isValue) {
                    expected.value?.firstOrNull()?.let {
                        Log.d(LOG_TAG, "Pin marker clicked: ${it.queriedFeature.feature.id()}")
                        mManager.sendEvent(id, PinMarkerClickEvent(it.queriedFeature.feature))
                    }
                }
            }
        }
    }

    /**
     * The colour comes from the hex "color" property, and a malformed string makes
     * Color.parseColor throw; features without one use the ocean colour. The parking types ignore
     * the colour. Unknown types are reported and return null, so no image is registered for them.
     */
    private fun getImageFromFeature(
        feature: Feature,
        clusterSize: ATMTransportPin.Companion.ClusterSize
    ): Bitmap? {

        // Get the hex color
        val colorStr = feature.getStringProperty("color")
        val colorInt = if (colorStr != null) {
            Color.parseColor(colorStr)
        } else {
            context.resources.getColor(R.color.ocean, null)
        }

        // Get the transport type
        val transportType = feature.getStringProperty("type")

        return if (transportType == PinType.CAR.value) {
            ATMTransportPin.getCarPinIcon(context, colorInt, clusterSize)
        } else if (transportType == PinType.BICYCLE.value) {
            ATMTransportPin.getBikePinIcon(context, colorInt, clusterSize)
        } else if (transportType == PinType.E_BIKE.value) {
            ATMTransportPin.getEBikePinIcon(context, colorInt, clusterSize)
        } else if (transportType == PinType.SCOOTER.value) {
            ATMTransportPin.getScooterPinIcon(context, colorInt, clusterSize)
        } else if (transportType == PinType.BIKE_PARKING_AT.value) {
            ATMTransportPin.getBikeParkingPinIcon(context, clusterSize)
        } else if (transportType == PinType.BIKE_PARKING_LOCKY_DOCK.value) {
            ATMTransportPin.getLockyDockParkingPinIcon(context, clusterSize)
        } else {
            Log.e(LOG_TAG, "Unknown feature icon type: $transportType")
            Firebase.crashlytics.recordException(Exception("Unsupported Transport Type Error"))
            null
        }
    }

    /**
     * For each distinct "icon" id it builds three bitmaps: plain, "_small" and "_large". Any id
     * from an earlier pass that is not rebuilt is then taken out of the style. For example, if car
     * features are replaced by bicycle features only, the three bicycle images are added and the
     * three car images are removed.
     */
    private fun addImagesToMapStyle(mapStyle: Style) {
        // Add the images
        if (this::mFeatureCollection.isInitialized) {
            val addedImages = ArrayList<String>()
            var imagesAdded = 0
            mFeatureCollection.features()?.forEach { feature ->
                val imageId = feature.getStringProperty("icon")
                // Once the plain bitmap for an id has been added, later features with that id are
                // skipped, so the first such feature decides the images for all of them.
                if (!addedImages.contains(imageId)) {
                    Log.d(LOG_TAG, "Adding image $imageId")
                    val smallImageBitmap =
                        getImageFromFeature(feature, ATMTransportPin.Companion.ClusterSize.NONE)
                    smallImageBitmap?.let {
                        mImages.add(imageId)
                        mapStyle.addImage(imageId, it)
                        imagesAdded += 1
                        addedImages.add(imageId)
                    }
                    var badgeImageId = "${imageId}_small"
                    val smallWithBadgeImageBitmap =
                        getImageFromFeature(feature, ATMTransportPin.Companion.ClusterSize.SMALL)
                    smallWithBadgeImageBitmap?.let {
                        mImages.add(badgeImageId)
                        mapStyle.addImage(badgeImageId, it)
                        imagesAdded += 1
                        addedImages.add(badgeImageId)
                    }
                    badgeImageId = "${imageId}_large"
                    val largeImageBitmap =
                        getImageFromFeature(feature, ATMTransportPin.Companion.ClusterSize.LARGE)
                    largeImageBitmap?.let {
                        mImages.add(badgeImageId)
                        mapStyle.addImage(badgeImageId, it)
                        imagesAdded += 1
                        addedImages.add(badgeImageId)
                    }
                }
            }

            // Collects ids first and removes them after the loop, because mImages cannot be
            // changed while it is being iterated.
            val notRequiredImages = ArrayList<String>()
            for (image in mImages) {
                if (!addedImages.contains(image)) {
                    mapStyle.removeStyleImage(image)
                    notRequiredImages.add(image)
                }
            }
            mImages.removeAll(notRequiredImages.toSet())

            Log.d(LOG_TAG, "$imagesAdded images added and ${notRequiredImages.size} removed")
        }
    }

    /**
     * Can be called before or after setPrefixId and addToMap. Without a prefix it only stores the
     * features and refreshes the images, and addToMap builds the source later.
     */
    fun setFeatures(featureCollection: FeatureCollection) {
        Log.d(LOG_TAG, "Adding ${featureCollection.features()?.size ?: "no"} features")
        mFeatureCollection = featureCollection
        if (this::mSourceId.isInitialized) {
            // Must be read before createGeoJsonSource, which initializes the source.
            val isNewSource = !this::mGeoJsonSource.isInitialized
            // The source id is only known once the prefix has been set
            createGeoJsonSource()
            // A source made after the view went on a map is added to it here
            if (isNewSource) {
                mMapView?.getMapboxMap()?.getStyle { mapStyle -> mapStyle.addSource(mGeoJsonSource) }
            }
        }
        // A view on a map gets the images of the new features, and loses those no longer used
        mMapView?.getMapboxMap()?.getStyle { mapStyle -> addImagesToMapStyle(mapStyle) }
    }

    /**
     * For example, the prefix "bus" gives "bus-dot-marker-layer", "bus-pin-marker-layer" and
     * "bus-pin-marker-source". A later call changes only the ids used from then on, not a source
     * or layers that were already created.
     */
    fun setPrefixId(prefixId: String) {
        Log.d(LOG_TAG, "Setting the prefix to " + prefixId)
        mPrefixId = prefixId
        mDotLayerId = "$mPrefixId-$DOT_MARKER_LAYER_ID"
        mPinLayerId = "$mPrefixId-$PIN_MARKER_LAYER_ID"
        mSourceId = "$mPrefixId-$MARKER_SOURCE_ID"
    }

    /**
     * Moves each layer to the base view's current layer position. Each id is checked separately,
     * because this can run before the prefix is set.
     */
    override fun onSetBelowLayerId(value: String) {
        mMapView?.getMapboxMap()?.getStyle { mapStyle ->
            if (this::mDotLayerId.isInitialized) {
                mapStyle.moveStyleLayer(mDotLayerId, getLayerPosition())
            }
            if (this::mPinLayerId.isInitialized) {
                mapStyle.moveStyleLayer(mPinLayerId, getLayerPosition())
            }
        }
    }

    companion object {
        private const val DOT_MARKER_LAYER_ID = "dot-marker-layer"

        private const val MARKER_SOURCE_ID = "pin-marker-source"
        private const val PIN_MARKER_LAYER_ID = "pin-marker-layer"

        /**
         * These values are compared with each feature's "type" property, both when picking a
         * bitmap and when choosing dot colours.
         */
        private enum class PinType(val value: String) {
            CAR("car"),
            BICYCLE("bicycle"),
            E_BIKE("e-bike"),
            SCOOTER("scooter"),
            BIKE_PARKING_AT("bikeparking_AT_ArcGIS"),
            BIKE_PARKING_LOCKY_DOCK("bikeparking_LockyDock"),
        }
    }
}
