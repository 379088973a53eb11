package nz.prilavia.at.atmobile.map.images

import android.content.Context
import android.graphics.Bitmap
import nz.prilavia.at.atmobile.utils.ATMImageUtils
import nz.prilavia.at.atmobile.utils.VectorDrawableCreator
import nz.prilavia.at.atmobile.utils.VectorDrawableCreator.PathData

/**
 * Builds journey stop marker bitmaps: a single stop, or a transfer with two panels side by side.
 * The art is a placeholder (the real pictograms are missing): a rounded body in the fill colour
 * with a plain mark in the icon colour, whose shape depends only on the transport type.
 */
class ATMTransportStop {
    companion object {
        /** A single stop is STOP_WIDTH x HEIGHT, a transfer two PANEL_WIDTH panels wide. */
        private const val STOP_WIDTH = 24
        private const val PANEL_WIDTH = 20
        private const val HEIGHT = 24

        /**
         * Stop types as JS sends them in a feature's `type`; each value is the constant's name.
         * TRANSFER marks a feature with left and right panels.
         */
        enum class TransportType(val value: String) {
            BUS("BUS"),
            CYCLE("CYCLE"),
            FERRY("FERRY"),
            RIDESHARE("RIDESHARE"),
            RAIL_BUS("RAIL_BUS"),
            SCHOOL_BUS("SCHOOL_BUS"),
            TRAIN("TRAIN"),
            TRANSFER("TRANSFER");

            companion object {
                /** Null for a string that names no type. */
                fun fromString(value: String?): TransportType? = values().find { it.value == value }
            }
        }

        /**
         * Mark centred on (cx, cy): a square for rail, a diamond for ferries, else a circle.
         */
        private fun getMarkPath(type: TransportType?, cx: Int, cy: Int): String {
            return when (type) {
                TransportType.TRAIN, TransportType.RAIL_BUS -> "M${cx - 4},${cy - 4}h8v8h-8z"
                TransportType.FERRY -> "M$cx,${cy - 6}l6,6l-6,6l-6,-6z"
                else -> "M${cx - 5},${cy}a5,5 0,1 0,10 0a5,5 0,1 0,-10 0z"
            }
        }

        private fun getBitmap(context: Context, width: Int, paths: List<PathData>): Bitmap {
            val drawable = VectorDrawableCreator.getVectorDrawable(
                context, width, HEIGHT, width, HEIGHT, paths
            )
            return ATMImageUtils.getBitmapFromDrawable(drawable!!)
        }

        fun getStopMarker(
            context: Context,
            type: TransportType?,
            fillColor: Int,
            iconColor: Int
        ): Bitmap {
            return getBitmap(
                context, STOP_WIDTH, listOf(
                    PathData("M4,0h16a4,4 0,0 1,4 4v16a4,4 0,0 1,-4 4h-16a4,4 0,0 1,-4 -4v-16a4,4 0,0 1,4 -4z", fillColor),
                    PathData(getMarkPath(type, STOP_WIDTH / 2, HEIGHT / 2), iconColor)
                )
            )
        }

        /**
         * Left panel rounded on its left, right panel on its right, meeting at x = PANEL_WIDTH.
         */
        fun getTransferMarker(
            context: Context,
            leftType: TransportType?,
            leftFillColor: Int,
            leftIconColor: Int,
            rightType: TransportType?,
            rightFillColor: Int,
            rightIconColor: Int
        ): Bitmap {
            return getBitmap(
                context, PANEL_WIDTH * 2, listOf(
                    PathData("M4,0h16v24h-16a4,4 0,0 1,-4 -4v-16a4,4 0,0 1,4 -4z", leftFillColor),
                    PathData(getMarkPath(leftType, PANEL_WIDTH / 2, HEIGHT / 2), leftIconColor),
                    PathData("M20,0h16a4,4 0,0 1,4 4v16a4,4 0,0 1,-4 4h-16z", rightFillColor),
                    PathData(getMarkPath(rightType, PANEL_WIDTH * 3 / 2, HEIGHT / 2), rightIconColor)
                )
            )
        }
    }
}
