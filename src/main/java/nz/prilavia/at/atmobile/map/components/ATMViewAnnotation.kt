/*
 * Shows a React Native child view on a Mapbox map as a view annotation at a coordinate, with a
 * chosen anchor and pixel offset. The child is only recorded by addView, never laid out inside
 * this group, and is handed to the map's view annotation manager once addToMap supplies the map
 * and a coordinate is set. After that, layout changes of the child resend its size, and the
 * setters push anchor, offset or coordinate changes through updateViewAnnotation. When animated,
 * coordinate changes are tweened by one reused ValueAnimator with linear interpolation.
 * removeFromMap detaches the child but keeps it, so a later addToMap can show it again.
 */
package nz.prilavia.at.atmobile.map.components

import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.util.Log
import android.view.View
import android.view.View.OnLayoutChangeListener
import com.facebook.react.views.view.ReactViewGroup
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.constants.MapConstants

class ATMViewAnnotation(context: Context): ReactViewGroup(context), OnLayoutChangeListener {

    companion object {
        const val LOG_TAG = "ATMViewAnnotation"
    }

    /**
     * Created on the first animated coordinate change and reused afterwards; each start replaces
     * its start and end values.
     */
    private var animator: ValueAnimator? = null

    /**
     * True between a successful add to the map and removeFromMap; decides whether a layout change
     * adds or updates.
     */
    private var didAddToMap = false
    private var mAnchor = ViewAnnotationAnchor.BOTTOM
    private var mAnimated = false
    private var mCoordinate: Point? = null
    /**
     * Offsets are stored in pixels after setOffset converts them from dp; null means no offset was
     * set, which is sent as 0.0.
     */
    private var mOffsetX: Double? = null
    private var mOffsetY: Double? = null
    private var mMapView: ATMMapView? = null
    private var mChildView: View? = null

    override fun addView(childView: View, childPosition: Int) {
        Log.d(LOG_TAG, "Adding a view of type ${childView.javaClass.simpleName} at position $childPosition")
        // The child is not passed to super, so it never becomes a child of this group and stays
        // free to be attached by the map.
        mChildView = childView
    }

    override fun removeView(childView: View) {
        Log.d(LOG_TAG, "Removing a view of type ${childView.javaClass.simpleName}")
        super.removeView(childView)
        mChildView = null
        // Stops an in-flight coordinate animation so its update listener no longer sends geometry
        // for this child.
        animator?.cancel()
    }

    override fun hasOverlappingRendering() = false

    fun addToMap(mapView: ATMMapView) {
        Log.d(LOG_TAG, "Adding to a map view")
        try {
            mMapView = mapView
            addViewAnnotationContent()
        }
        catch (e: Exception) {
            // The failure is logged, recorded in Crashlytics and rethrown, so the caller still
            // sees the exception.
            Log.e("ATMMapView", "Failed to add ViewAnnotationContent to the map", e)
            Firebase.crashlytics.recordException(Exception("Failed to add ViewAnnotationContent to the map", e))
            throw e
        }
    }

    private fun addViewAnnotationContent() {
        // Guards against adding the same child twice; only removeFromMap resets this flag.
        if (didAddToMap) {
            Log.d(LOG_TAG, "Cannot add ViewAnnotation as it is not already added to map")
            return
        }
        if (mCoordinate == null) {
            Log.d(LOG_TAG, "Cannot add ViewAnnotation without coordinates")
            return
        }
        Log.d(LOG_TAG, "Adding ViewAnnotation")
        mChildView?.apply {
            // This listener is what later calls updateViewAnnotationContent or retries the add
            // when the child's bounds change.
            addOnLayoutChangeListener(this@ATMViewAnnotation)
            // ViewGroup.addView gives a child without layout params default ones, and these stay
            // after the immediate removal.
            if (layoutParams == null && !isAttachedToWindow) {
                Log.d(LOG_TAG, "Fixing layoutParams when using a view from React Native")
                // Fix for when using a view from React Native
                mMapView?.offscreenAnnotationViewContainer()?.addView(this)
                mMapView?.offscreenAnnotationViewContainer()?.removeView(this)
            }
            // A View can have only one parent, so it is taken off the map view before the manager
            // attaches it.
            if (parent != null) {
                Log.d(LOG_TAG, "Old instance of the childView removed from map")
                mMapView?.removeView(this)
            }
            // The size comes from the child's last layout, so a child not laid out yet is sent as
            // 0 x 0 and corrected by the next layout change.
            val width = width
            val height = height
            val options = viewAnnotationOptions {
                allowOverlap(true)
                allowOverlapWithPuck(true)
                geometry(mCoordinate!!)
                this.width(width.toDouble())
                this.height(height.toDouble())
                val anchorConfig = ViewAnnotationAnchorConfig.Builder().apply {
                    anchor(mAnchor)
                    offsetX(mOffsetX ?: 0.0)
                    offsetY(mOffsetY ?: 0.0)
                }.build()
                // A single anchor config is sent, so the map has no alternative anchors to switch
                // to.
                variableAnchors(listOf(anchorConfig))
            }
            // The child must be an ATMViewAnnotationContent; any other type throws
            // ClassCastException here. inAdd makes its onMeasure keep its current size while the
            // manager measures it during the add.
            val viewAnnotation = this as ATMViewAnnotationContent
            viewAnnotation.inAdd = true
            mMapView?.viewAnnotationManager?.addViewAnnotation(viewAnnotation, options)
            viewAnnotation.inAdd = false
            didAddToMap = true
            Log.d(LOG_TAG, "ViewAnnotation added to map")
        }
    }

    /**
     * Rebuilds the full options from the child's current width and height; does nothing before the
     * add or without a coordinate or child.
     */
    private fun updateViewAnnotationContent() {
        if (!didAddToMap) {
            Log.d(LOG_TAG, "Cannot update ViewAnnotation as it is not yet added to map")
            return
        }
        Log.d(LOG_TAG, "Updating ViewAnnotation")
        if (mCoordinate == null) {
            return
        }
        val childView = mChildView ?:
        return
        val options = viewAnnotationOptions {
            allowOverlap(true)
            allowOverlapWithPuck(true)
            geometry(mCoordinate!!)
            width(childView.width.toDouble())
            height(childView.height.toDouble())
            val anchorConfig = ViewAnnotationAnchorConfig.Builder().apply {
                anchor(mAnchor)
                offsetX(mOffsetX ?: 0.0)
                offsetY(mOffsetY ?: 0.0)
            }.build()
            variableAnchors(listOf(anchorConfig))
        }
        updateViewAnnotation(options)
    }

    fun removeFromMap() {
        Log.d(LOG_TAG, "Removing from a map view")
        // removeView here also cancels any running animation. The child stays this annotation's,
        // without the layout listener, so adding to a map again shows it again.
        mChildView?.let {
            it.removeOnLayoutChangeListener(this)
            mMapView?.viewAnnotationManager?.removeViewAnnotation(it)
            mMapView?.removeView(it)
            removeView(it)
            // removeView on the previous line clears mChildView, so the child is put back here.
            mChildView = it
        }
        didAddToMap = false
        mMapView = null
    }

    /**
     * Update ViewAnnotation's configuration
     */
    private fun updateViewAnnotation(viewAnnotationOptions: ViewAnnotationOptions) {
        // Does nothing while there is no child or map, so setters can call it at any time.
        mChildView?.let {
            mMapView?.viewAnnotationManager?.updateViewAnnotation(it, viewAnnotationOptions)
        }
    }

    @Suppress("UNUSED")
    fun setAnchor(value: String)  {
        Log.d(LOG_TAG, "Setting new anchor: $value")
        // valueOf needs the exact enum constant name, for example "BOTTOM"; any other string
        // throws IllegalArgumentException. The anchor is stored first so a later add uses it even
        // without a map.
        mAnchor = ViewAnnotationAnchor.valueOf(value)
        if (mMapView == null) {
            Log.w(LOG_TAG, "No map view to add set the anchor for")
            return
        }
        if (mChildView == null) {
            Log.w(LOG_TAG, "No view to apply the anchor to")
            return
        }
        // These options carry only the anchor config, built with the current offsets.
        val options = viewAnnotationOptions {
            val anchorConfig = ViewAnnotationAnchorConfig.Builder().apply {
                anchor(mAnchor)
                offsetX(mOffsetX ?: 0.0)
                offsetY(mOffsetY ?: 0.0)
            }.build()
            variableAnchors(listOf(anchorConfig))
        }
        updateViewAnnotation(options)
    }

    @Suppress("UNUSED")
    fun setAnimated(animated: Boolean) {
        Log.d(LOG_TAG, "Setting new animated: $animated")
        mAnimated = animated
    }

    @Suppress("UNUSED")
    fun setCoordinate(point: Point?)  {
        Log.d(LOG_TAG, "Setting new coordinates: $point")
        // Kept as a var because a running animation replaces it with its current position.
        var oldValue = mCoordinate
        mCoordinate = point

        if (mMapView == null) {
            Log.w(LOG_TAG, "No map view to add set the coordinate for")
            return
        }
        if (mChildView == null) {
            Log.w(LOG_TAG, "No view to apply the coordinate to")
            return
        }
        Log.d(LOG_TAG, "Updating the view coordinates")
        // The first coordinate, or any change while not animated, jumps straight to the new point.
        if (mAnimated && oldValue != null) {
            if (animator == null) {
                animator = ValueAnimator().apply {
                    setObjectValues(oldValue, mCoordinate)
                    setEvaluator(pointAnimationEvaluator)
                    // Each frame sends only the interpolated geometry.
                    addUpdateListener {
                        val options = viewAnnotationOptions {
                            geometry(it.animatedValue as Point)
                        }
                        updateViewAnnotation(options)
                    }
                    duration = MapConstants.DEFAULT_ANIMATION_DURATION_MILLISECONDS
                }
            } else {
                // Continue from the current animated position if an animation is running
                if (animator!!.isStarted) {
                    // Example: halfway from A to B, a new target C restarts the animation from
                    // that midpoint to C over the full duration.
                    oldValue = animator!!.animatedValue as Point
                    animator!!.cancel()
                }
                animator!!.setObjectValues(oldValue, mCoordinate)
            }
            animator!!.start()
        } else {
            // With a null point the options carry no geometry, so the annotation stays where it
            // was.
            val options = viewAnnotationOptions {
                point?.let {
                    geometry(it)
                }
            }
            updateViewAnnotation(options)
        }

    }

    @Suppress("UNUSED")
    fun setOffset(x: Int, y: Int)  {
        Log.d(LOG_TAG, "Setting new offset: $x, $y")
        // Example: with density 2.5, an offset of 10 dp becomes 25.0 px.
        val density = resources.displayMetrics.density // React Native coordinates are in dp, not pixels
        mOffsetX = (x * density).toDouble()
        mOffsetY = (y * density).toDouble()
        // There is no map or child check here; without them updateViewAnnotation does nothing, and
        // the stored offsets are used by the next add.
        val options = viewAnnotationOptions {
            val anchorConfig = ViewAnnotationAnchorConfig.Builder().apply {
                anchor(mAnchor)
                offsetX(mOffsetX!!)
                offsetY(mOffsetY!!)
            }.build()
            variableAnchors(listOf(anchorConfig))
        }
        updateViewAnnotation(options)
    }

    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        Log.d(LOG_TAG, "View Annotation layout change. Left: $oldLeft => $left ; Top: $oldTop => $top ; Right: $oldRight => $right ; Bottom: $oldBottom => $bottom")
        if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
            // Only process an actual change of the layout bounds
            try {
                // A bounds change before the add retries it, which still needs a coordinate.
                if (didAddToMap) {
                    Log.d(LOG_TAG, "Updating ViewAnnotation after layout change")
                    updateViewAnnotationContent()
                } else {
                    Log.d(LOG_TAG, "Adding ViewAnnotation after layout change")
                    addViewAnnotationContent()
                }
            }
            catch (e: Exception) {
                // Logged, recorded in Crashlytics and rethrown to the layout pass.
                Log.e("ATMMapView", "Failed to update ViewAnnotations after layout changed", e)
                Firebase.crashlytics.recordException(Exception("Failed to update ViewAnnotations after layout changed", e))
                throw e
            }
        }
    }

    // Linearly interpolates between two points
    private val pointAnimationEvaluator = object : TypeEvaluator<Point> {
        // Example: fraction 0.5 between (174.0, -37.0) and (175.0, -36.0) gives (174.5, -36.5).
        override fun evaluate(fraction: Float, startValue: Point, endValue: Point): Point {
            return Point.fromLngLat(
                startValue.longitude() + ((endValue.longitude() - startValue.longitude()) * fraction),
                startValue.latitude() + ((endValue.latitude() - startValue.latitude()) * fraction),
            )
        }
    }
}
