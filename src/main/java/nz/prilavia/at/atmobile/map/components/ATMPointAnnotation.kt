/*
 * Wraps one Mapbox point annotation as a view configured by React Native props. Each setter stores
 * its value in a field and, once an annotation exists, also pushes the change to it through its
 * manager; addToMap builds the annotation from those fields, so props set before attachment still
 * apply. Every addToMap creates its own PointAnnotationManager, whose click listener reports the
 * tapped point through the view manager, and removeFromMap deletes the annotation and removes that
 * manager. If no coordinate is stored at attach time, no annotation is created and later setters
 * only update fields.
 */
package nz.prilavia.at.atmobile.map.components

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.gestures.gestures
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.events.PointAnnotationClickEvent
import nz.prilavia.at.atmobile.utils.ATMImageUtils

/**
 * Point annotation (scenario when more than one marker type required)
 */
class ATMPointAnnotation(context: Context?, private val mManager: ATMPointAnnotationManager) : ATMAbstractView(context) {

    /**
     * LogCat reference TAG
     */
    override val LOG_TAG: String = ATMPointAnnotationManager.REACT_CLASS

    /**
     * Point annotation
     */
    private var mPointAnnotation: PointAnnotation? = null

    /**
     * Point annotation manager
     */
    private var mPointAnnotationManager: PointAnnotationManager? = null

    /**
     * Icon anchor reference
     */
    private var mIconAnchor = IconAnchor.BOTTOM

    /**
     * Icon offset reference
     */
    private var mOffset: List<Double>? = null

    /**
     * Point reference
     */
    private var mCoordinate: Point? = null

    /**
     * Image reference
     */
    private var mIconImageBitmap: Bitmap? = null

    /**
     * Create and add self to the specified map view
     */
    fun addToMap(mapView: ATMMapView) {

        Log.d(LOG_TAG, "Adding to a map view")

        val gesturesPlugin = mapView.gestures
        // The map view's own click listener is removed here and re-added below, placing it after
        // the listener the annotation manager registers, so annotation taps are checked first.
        gesturesPlugin.removeOnMapClickListener(mapView)

        val annotationPlugin = mapView.annotations
        mPointAnnotationManager = annotationPlugin.createPointAnnotationManager()
        mPointAnnotationManager?.addClickListener(OnPointAnnotationClickListener {
            // The event is keyed by this view's id and carries a Feature built only from the
            // tapped point, with no properties.
            mManager.sendEvent(
                id, PointAnnotationClickEvent(
                    Feature.fromGeometry(
                        it.point
                    )
                )
            )
            // Returning false leaves the click unconsumed, so the map view's listener still
            // receives it.
            return@OnPointAnnotationClickListener false
        })

        gesturesPlugin.addOnMapClickListener(mapView)

        // Kept so removeFromMap can reach the same map's annotations plugin.
        mMapView = mapView

        // Creating the annotation
        mCoordinate?.let {

            // The anchor is always applied, using BOTTOM by default; image and offset are added
            // only when they have been set.
            val options = PointAnnotationOptions()
                .withPoint(it)
                .withIconAnchor(mIconAnchor)

            mIconImageBitmap?.let { image ->
                Log.d(
                    LOG_TAG,
                    "Adding an image to the point"
                )
                options.withIconImage(image)
            }

            // The offset is the two-element [x, y] list built by the view manager.
            mOffset?.let { offset ->
                options.iconOffset = offset
            }

            // Adding the annotation to the point annotation manager
            mPointAnnotation = mPointAnnotationManager?.create(options)

        }

    }

    /**
     * Detach from the map view
     */
    fun removeFromMap() {
        Log.d(LOG_TAG, "Removing from a map view")
        // The annotation, if one was created, is deleted, then the manager is removed with its
        // layer and click listener, since addToMap creates a new one each time.
        mPointAnnotation?.let { mPointAnnotationManager?.delete(it) }
        // Removing the manager as well matters because addToMap creates a new one on each
        // attachment.
        mPointAnnotationManager?.let { mMapView?.annotations?.removeAnnotationManager(it) }
        mPointAnnotationManager = null
        mMapView = null
    }

    /**
     * Set new anchor
     */
    fun setAnchor(value: String) {

        Log.d(LOG_TAG, "Setting new anchor: $value")

        // valueOf matches the enum constant name exactly, so "BOTTOM" works while any other
        // spelling throws IllegalArgumentException before any state changes.
        val anchor = IconAnchor.valueOf(value)
        mIconAnchor = anchor

        // Without a live annotation the anchor is only stored and takes effect at the next
        // addToMap.
        if (mPointAnnotation != null) {
            mPointAnnotation?.iconAnchor = anchor
            mPointAnnotationManager?.update(mPointAnnotation!!)
        }

    }

    /**
     * Set new coordinates
     */
    fun setCoordinate(value: Point?) {

        Log.d(LOG_TAG, "Setting new coordinates: $value")

        // A null coordinate leaves both the stored coordinate and any live annotation unchanged.
        if (value == null) {
            Log.d(LOG_TAG, "Empty coordinates provided")
            return
        }

        mCoordinate = value

        if (mPointAnnotation != null) {
            mPointAnnotation?.point = value
            mPointAnnotationManager?.update(mPointAnnotation!!)
        }

    }

    /**
     * Set new image
     */
    fun setImage(value: String) {

        Log.d(LOG_TAG, "Setting new image: $value")

        // A null result still replaces the stored bitmap, so the live annotation keeps its old
        // image while the next addToMap creates one with no image.
        mIconImageBitmap = ATMImageUtils.getBitmapFromUri(context, value)
        if (mIconImageBitmap != null) {
            if (mPointAnnotation != null) {
                mPointAnnotation?.iconImageBitmap = mIconImageBitmap
                mPointAnnotationManager?.update(mPointAnnotation!!)
            }
        }

    }

    /**
     * Set new icon offset
     */
    fun setOffset(value: List<Double>) {

        Log.d(LOG_TAG, "Setting new offset: $value")

        mOffset = value
        if (mOffset != null) {
            if (mPointAnnotation != null) {
                mPointAnnotation?.iconOffset = mOffset
                // update pushes the changed annotation back through its manager so the new offset
                // takes effect.
                mPointAnnotationManager?.update(mPointAnnotation!!)
            }
        }

    }

}
