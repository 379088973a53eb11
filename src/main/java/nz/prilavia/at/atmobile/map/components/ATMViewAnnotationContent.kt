/*
 * Holds the React content of a map view annotation. While inAdd is set, a measure spec equal to
 * the UNSPECIFIED constant is swapped for an exact spec of the view's current measured size;
 * otherwise it measures like a plain ReactViewGroup.
 */
package nz.prilavia.at.atmobile.map.components

import android.content.Context
import android.view.View
import com.facebook.react.views.view.ReactViewGroup

class ATMViewAnnotationContent(context: Context): ReactViewGroup(context) {

    companion object {
        const val LOG_TAG = "ATMViewAnnotationContent"
    }

    /**
     * ATMViewAnnotation sets this only around its addViewAnnotation call.
     */
    var inAdd = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (inAdd) {
            // An unspecified measure spec is replaced by the current measured size, exactly
            val newWidthSpec = if (widthMeasureSpec == View.MeasureSpec.UNSPECIFIED) {
                View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY)
            } else {
                widthMeasureSpec
            }
            val newHeightSpec = if (heightMeasureSpec == View.MeasureSpec.UNSPECIFIED) {
                View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
            } else {
                heightMeasureSpec
            }

            super.onMeasure(newWidthSpec, newHeightSpec)
        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
