/*
 * Draws journey stop and transfer markers on a Mapbox map from within a React view group.
 * setFeatures stores a FeatureCollection and creates or updates one GeoJson source. When the map
 * style is ready, addToMap builds one bitmap for each distinct "icon" name and registers it, then
 * adds the source and two symbol layers that split the features by "type" and zoom. The map,
 * source, collection and registered image names are kept in fields, so setFeatures and addToMap
 * can run in either order, and removeFromMap takes out whatever was added.
 */
package nz.prilavia.at.atmobile.map.components

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.facebook.react.views.view.ReactViewGroup
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.dsl.generated.all
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.switchCase
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import nz.prilavia.at.atmobile.R
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.images.ATMTransportStop
import nz.prilavia.at.atmobile.utils.ColorUtils

/**
 * A subclass of ReactViewGroup that shows journey stop and transfer markers on a MapView.
 * Handles the GeoJson source, symbol layers and marker images and adding/removing them to/from the MapView
 */
class ATMJourneyMarkers(context: Context) : ReactViewGroup(context)
{

    //--------------------------------------------------------------------------------------------//

    companion object {
        const val LOG_TAG = "ATMJourneyMarkers"

        const val STOPS_LAYER_ID = "journey-stop-markers-layer"
        /**
         * Both layer ids are fixed. addLayerAbove uses the stops id to place the transfers layer,
         * and removeFromMap uses both ids to remove the layers.
         */
        const val TRANSFERS_LAYER_ID = "journey-transfer-markers-layer"
    }

    //--------------------------------------------------------------------------------------------//

    private var mMapView: ATMMapView? = null
    /**
     * Set only by setFeatures. addImagesToMapStyle checks isInitialized, so it is safe to call
     * before any features arrive.
     */
    private lateinit var mFeatureCollection: FeatureCollection
    private  var mGeoJsonSource: GeoJsonSource? = null
    /**
     * Names of images this object has put on the style. The list is pruned on each image refresh
     * and cleared from the style by removeFromMap.
     */
    private val mImages: ArrayList<String> = arrayListOf()

    /**
     * The source and both layers refer to this id, so they must all use the same value.
     */
    private var mSourceId = "journey-markers-source"

    /**
     * Builds the source object on the first call and reuses it on later calls. It does not add the
     * source to a style, which is left to addToMap.
     */
    private fun createGeoJsonSource(): GeoJsonSource {
        // Check to see if we have already been created
        if (mGeoJsonSource != null) {
            Log.d(LOG_TAG,"Updating the GeoJson source for source $mSourceId with ${mFeatureCollection.features()?.size ?: "no"} features")
            // Pushing the new collection into the existing source updates the map data in place if
            // the source is already on the style.
            mGeoJsonSource!!.featureCollection(mFeatureCollection)
        }
        else {
            Log.d(LOG_TAG,"Creating a new GeoJson source for source $mSourceId with ${mFeatureCollection.features()?.size ?: "no"} features")
            mGeoJsonSource = geoJsonSource(mSourceId) {
                featureCollection(mFeatureCollection)
            }
        }

        return mGeoJsonSource!!
    }

    //--------------------------------------------------------------------------------------------//

    private var showSingleStops: Expression = all {
        // Keeps non-transfer features. One is shown when it has no minZoom, or when zoom >=
        // minZoom; for example, minZoom 14 hides it at zoom 13.5 and shows it at 14.
        neq {
            get("type")
            literal(ATMTransportStop.Companion.TransportType.TRANSFER.value)
        }
        any {
            // A feature without the property passes, so stops with no zoom limit are always drawn.
            not { toBoolean { has("minZoom") } }
            gte {
                zoom()
                toNumber { get("minZoom") }
            }
        }
    }

    private var showTransfers: Expression = all {
        // Keeps transfer features while zoom < maxZoom, or always if maxZoom is absent. With
        // maxZoom 14 a transfer shows at 13.9 and hides at 14, so a transfer with the same
        // threshold as a stop's minZoom hands over to that stop at exactly that zoom.
        eq {
            get("type")
            literal(ATMTransportStop.Companion.TransportType.TRANSFER.value)
        }
        any {
            not { toBoolean { has("maxZoom") } }
            lt {
                zoom()
                toNumber { get("maxZoom") }
            }
        }
    }

    /**
     * Each icon is looked up by the feature's "icon" property, which must match a name registered
     * in addImagesToMapStyle. Overlap is allowed so that collision never hides a marker, and the
     * icon's bottom edge sits on the point, shifted down by 3.
     */
    private fun createStopsLayer(): SymbolLayer {
        return SymbolLayer(STOPS_LAYER_ID, mSourceId).filter(showSingleStops)
            .iconAllowOverlap(true)
            .iconAnchor(IconAnchor.BOTTOM)
            .iconOffset(listOf(0.0, 3.0))
            .iconImage(get("icon"))
            .symbolSortKey(switchCase {
                // Sort key is zIndex converted to a number, or 1 when absent. Since markers may
                // overlap, this sets which one is placed on top.
                has("zIndex")
                toNumber {
                    get("zIndex")
                }
                literal(1)
            })
    }

    private fun createTransfersLayer(): SymbolLayer {
        // Same styling as the stops layer, but with the transfer filter. addToMap places this
        // layer above the stops layer, so transfer markers cover stop markers.
        return SymbolLayer(TRANSFERS_LAYER_ID, mSourceId).filter(showTransfers)
            .iconAllowOverlap(true)
            .iconAnchor(IconAnchor.BOTTOM)
            .iconOffset(listOf(0.0, 3.0))
            .iconImage(get("icon"))
            .symbolSortKey(switchCase {
                has("zIndex")
                toNumber {
                    get("zIndex")
                }
                literal(1)
            })
    }

    //--------------------------------------------------------------------------------------------//

    /**
     * Add this view group to the MapView
     * @param mapView the mapview to add the marker to
     */
    fun addToMap(mapView: ATMMapView)
    {
        Log.d(LOG_TAG, "Adding to a map view")

        // Kept so that later setFeatures and removeFromMap calls can reach the map.
        mMapView = mapView

        // Images are registered before the layers that reference them are added.
        mapView.mapboxMap.getStyle { style ->
            addImagesToMapStyle(style)
            // Before setFeatures there is no source, so nothing more is added here. setFeatures
            // will call addToMap again once it has created the source.
            mGeoJsonSource?.let {
                Log.d(LOG_TAG, "Adding source $mSourceId")
                // The source must exist before the layers that read from it.
                style.addSource(it)
                style.addLayer(createStopsLayer())
                style.addLayerAbove(createTransfersLayer(), STOPS_LAYER_ID)
            }
        }
    }

    /**
     * Remove this view group from the MapView
     */
    fun removeFromMap()
    {
        Log.d(LOG_TAG, "Removing from a map view")

        // Attempt to remove our children from the MapView (if there are any)
        mMapView?.mapboxMap?.getStyle { style ->
            mGeoJsonSource?.let {
                // Everything is removed only if a source was created, since images, layers and
                // source are all added together under that condition.
                for (imageName in mImages) {
                    style.removeStyleImage(imageName)
                }
                style.removeStyleLayer(STOPS_LAYER_ID)
                style.removeStyleLayer(TRANSFERS_LAYER_ID)
                style.removeStyleSource(mSourceId)
            }
        }

        // The style lookup above already holds the old map reference, so clearing the field here
        // does not stop the removal.
        mMapView = null
    }

    //--------------------------------------------------------------------------------------------//

    private fun getStopImageFromFeature(feature: Feature) : Bitmap?
    {
        // Stays null for unknown types, which tells the caller to skip the image.
        var responseBitmap: Bitmap? = null

        when (val type = feature.getStringProperty("type")) {
            ATMTransportStop.Companion.TransportType.BUS.value,
            ATMTransportStop.Companion.TransportType.CYCLE.value,
            ATMTransportStop.Companion.TransportType.FERRY.value,
            ATMTransportStop.Companion.TransportType.RIDESHARE.value,
            ATMTransportStop.Companion.TransportType.RAIL_BUS.value,
            ATMTransportStop.Companion.TransportType.SCHOOL_BUS.value,
            ATMTransportStop.Companion.TransportType.TRAIN.value -> {
                // Single-mode stops carry their colors as top-level properties. Ocean fill and
                // white icon are passed as the fallback colors.
                val fillColor = feature.getStringProperty("fillColor")
                val iconColor = feature.getStringProperty("iconColor")

                Log.d(LOG_TAG, "Creating stop image of type: $type with colors: $fillColor, $iconColor")

                responseBitmap = ATMTransportStop.getStopMarker(
                    context,
                    ATMTransportStop.Companion.TransportType.fromString(type),
                    ColorUtils.getColorOrDefault(context, fillColor, R.color.ocean),
                    ColorUtils.getColorOrDefault(context, iconColor, R.color.white)
                )
            }
            ATMTransportStop.Companion.TransportType.TRANSFER.value -> {
                // Transfer features carry nested "left" and "right" objects, each with type,
                // fillColor and iconColor, and all six values are read here.
                val left = feature.getProperty("left").asJsonObject
                val leftType = left["type"].asString
                val leftFillColor = left["fillColor"].asString
                val leftIconColor = left["iconColor"].asString
                val right = feature.getProperty("right").asJsonObject
                val rightType = right["type"].asString
                val rightFillColor = right["fillColor"].asString
                val rightIconColor = right["iconColor"].asString

                Log.d(
                    LOG_TAG,
                    "Creating stop transfer image: " +
                            "LEFT ($leftType with colors: $leftFillColor, $leftIconColor)" +
                            " RIGHT ($rightType with colors: $rightFillColor, $rightIconColor)"
                )

                responseBitmap = ATMTransportStop.getTransferMarker(
                    context,
                    ATMTransportStop.Companion.TransportType.fromString(leftType),
                    ColorUtils.getColorOrDefault(context, leftFillColor, R.color.ocean),
                    ColorUtils.getColorOrDefault(context, leftIconColor, R.color.white),
                    ATMTransportStop.Companion.TransportType.fromString(rightType),
                    ColorUtils.getColorOrDefault(context, rightFillColor, R.color.ocean),
                    ColorUtils.getColorOrDefault(context, rightIconColor, R.color.white)
                )
            }
            else -> {
                // Unknown types are logged and reported, and no bitmap is returned.
                Log.e(LOG_TAG, "Unknown feature stop type: $type")
                Firebase.crashlytics.recordException(Exception("Unsupported Stop Type Error"))
            }
        }

        return responseBitmap
    }

    private fun addImagesToMapStyle(style: Style)
    {
        // Only add images if the collection has been initialised
        if (this::mFeatureCollection.isInitialized) {
            // Tracks the names handled in this pass, so each distinct icon is built once; three
            // features with the same icon name give one bitmap.
            val addedImages = arrayListOf<String>()
            var addedImageCount = 0
            mFeatureCollection.features()?.forEach { feature ->
                val iconName = feature.getStringProperty("icon")

                if (!addedImages.contains(iconName)) {
                    Log.d(LOG_TAG, "Adding image $iconName")
                    val iconBitmap = getStopImageFromFeature(feature)
                    // Do not attempt to add images when we dont know what these are
                    if (iconBitmap != null) {
                        style.addImage(iconName, iconBitmap)
                        addedImageCount += 1
                        addedImages.add(iconName)
                    }
                }
            }

            // Merges the new names in, then drops any name this pass did not use. For example,
            // with previous images {a, b} and new images {b, c}, image a is removed from the style
            // and from the list, while b and c stay.
            mImages.addAll(addedImages.toSet())
            val imagesToRemove = arrayListOf<String>()
            // clear out the images we no longer want
            for (image in mImages) {
                if (!addedImages.contains(image)) {
                    style.removeStyleImage(image)
                    imagesToRemove.add(image)
                }
            }
            mImages.removeAll(imagesToRemove.toSet())

            // Logs how many images were added and removed in this pass.
            Log.d(LOG_TAG, "$addedImageCount images added and ${imagesToRemove.size} removed")
        }
    }

    //--------------------------------------------------------------------------------------------//

    fun setFeatures(featureCollection: FeatureCollection)
    {
        Log.d(LOG_TAG, "Adding ${featureCollection.features()?.size ?: "no"} features")
        mFeatureCollection = featureCollection
        // Read before createGeoJsonSource, which assigns the field.
        val isNewSource = mGeoJsonSource == null

        // Create or update the source with the new features
        createGeoJsonSource()

        // if we already have a MapView
        // A new source goes on it with its layers and images, as addToMap adds them
        if (isNewSource) {
            // A new source is not on any map yet, so addToMap adds images, source and layers
            // together. With no map, a later addToMap call does this instead.
            mMapView?.let { addToMap(it) }
            // Returns so that images are not built a second time. An existing source already has
            // its data, so only its images are refreshed below.
            return
        }
        // Refresh the style images for the new features
        mMapView?.mapboxMap?.getStyle { style ->
            addImagesToMapStyle(style)
        }
    }
}
