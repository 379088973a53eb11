package nz.prilavia.at.atmobile.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.core.graphics.PathParser

/**
 * Builds drawables from SVG path data at run time, for marker images whose colours are only known
 * then. Each path is scaled from the viewport to the drawable's bounds, filled, then stroked if it
 * has a stroke.
 */
class VectorDrawableCreator {

    /**
     * One SVG path with its fill colour and an optional stroke. A stroke width of 0 draws no
     * stroke; the width is in viewport units, so it scales with the path.
     */
    class PathData(
        val path: String,
        val fillColor: Int,
        val strokeColor: Int = 0,
        val strokeWidth: Float = 0F,
    )

    /**
     * Draws the parsed paths in list order, so later paths paint over earlier ones.
     */
    private class PathsDrawable(
        private val widthPx: Int,
        private val heightPx: Int,
        private val viewportWidth: Float,
        private val viewportHeight: Float,
        private val paths: List<Pair<Path, PathData>>,
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var drawAlpha = 255

        override fun getIntrinsicWidth(): Int = widthPx
        override fun getIntrinsicHeight(): Int = heightPx

        override fun draw(canvas: Canvas) {
            // The canvas is scaled to the viewport, so paths and stroke widths are in its units.
            val saveCount = canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            canvas.scale(bounds.width() / viewportWidth, bounds.height() / viewportHeight)
            paths.forEach { (path, data) ->
                paint.style = Paint.Style.FILL
                setPaintColor(data.fillColor)
                canvas.drawPath(path, paint)
                if (data.strokeWidth > 0F) {
                    paint.style = Paint.Style.STROKE
                    setPaintColor(data.strokeColor)
                    paint.strokeWidth = data.strokeWidth
                    canvas.drawPath(path, paint)
                }
            }
            canvas.restoreToCount(saveCount)
        }

        /** The path colour's own alpha, scaled by the drawable's alpha. */
        private fun setPaintColor(color: Int) {
            paint.color = color
            paint.alpha = Color.alpha(color) * drawAlpha / 255
        }

        override fun setAlpha(alpha: Int) {
            drawAlpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    companion object {
        const val LOG_TAG = "VectorDrawableCreator"

        /**
         * Makes a drawable of width x height dp (intrinsic size in px) drawing [paths] from a
         * viewportWidth x viewportHeight viewport. Gives null if a path cannot be parsed.
         */
        fun getVectorDrawable(
            context: Context,
            width: Int,
            height: Int,
            viewportWidth: Float,
            viewportHeight: Float,
            paths: List<PathData>
        ): Drawable? {
            val density = context.resources.displayMetrics.density
            return try {
                val parsed = paths.map { PathParser.createPathFromPathData(it.path) to it }
                PathsDrawable(
                    Math.round(width * density),
                    Math.round(height * density),
                    viewportWidth,
                    viewportHeight,
                    parsed
                )
            } catch (e: RuntimeException) {
                Log.e(LOG_TAG, "Cannot parse the path data", e)
                null
            }
        }

        fun getVectorDrawable(
            context: Context,
            width: Int,
            height: Int,
            viewportWidth: Int,
            viewportHeight: Int,
            paths: List<PathData>
        ): Drawable? = getVectorDrawable(
            context, width, height, viewportWidth.toFloat(), viewportHeight.toFloat(), paths
        )
    }
}
