/*
 * Builds a route label bitmap by drawing rounded rectangles whose width depends on a character
 * count. getLabelPill builds a list of paths: for each stack colour, a coloured band and a white
 * band, then the main pill in the fill colour placed below all the bands. Every shape comes from
 * drawRectanglePath, which turns a width, height and top offset into an SVG path string. The list
 * goes to VectorDrawableCreator, and ATMImageUtils turns the resulting drawable into a bitmap.
 */
package nz.prilavia.at.atmobile.map.images

import android.content.Context
import android.graphics.Bitmap
import nz.prilavia.at.atmobile.R
import nz.prilavia.at.atmobile.utils.ATMImageUtils
import nz.prilavia.at.atmobile.utils.VectorDrawableCreator
import nz.prilavia.at.atmobile.utils.VectorDrawableCreator.PathData

class ATMRouteLabel {

    companion object {
        /** width of the label per character */
        private const val PER_CHAR_WIDTH = 10

        /** round corner  width */
        private const val ROUNDED_CORNER = 3

        /** height of the label  */
        private const val BASE_LABEL_HEIGHT = 15

        /***** Private Functions */

        /** SVG path of a rounded rectangle whose top edge starts at [margin] */
        private fun drawRectanglePath(width: Int, height: Int, margin: Int): String {
            val top = margin
            val right: Int = width - ROUNDED_CORNER
            val bottom: Int = margin + BASE_LABEL_HEIGHT - ROUNDED_CORNER
            val left: Int = margin + ROUNDED_CORNER
            // Corners are arcs of radius ROUNDED_CORNER, and the line breaks inside the string
            // separate coordinates, so "1,width" then "left" is the arc end point (width, left).
            // The side edges stop at bottom, but the bottom edge runs at height, so the lower
            // corner arcs span 3 only when height equals margin + 15.
            return """
          M${ROUNDED_CORNER},${top}L${right},${top}A${ROUNDED_CORNER},${ROUNDED_CORNER} 0,0
          1,${width}
          ${left}L${width},${bottom}A${ROUNDED_CORNER},${ROUNDED_CORNER} 0,0
          1,${right}
          ${height}L${ROUNDED_CORNER},${height}A${ROUNDED_CORNER},${ROUNDED_CORNER} 0,0
          1,0
          ${bottom}L0,${left}A${ROUNDED_CORNER},${ROUNDED_CORNER} 0,0
          1,${ROUNDED_CORNER}
          ${top}z
        """
        }

        private fun getMainPath(width: Int, height: Int, margin: Int, color: Int): PathData {
            return PathData(
                drawRectanglePath(width, height, margin),
                color
            )
        }

        /** a coloured stack band followed by a spacer band drawn slightly below it */
        private fun getStackedPath(
            width: Int,
            height: Int,
            color: Int,
            white: Int,
            index: Int
        ): List<PathData> {
            // Band i starts 3*i down, so with two stacks the coloured bands start at 0 and 3 and
            // their white bands at 2 and 5.
            val top = ROUNDED_CORNER * index;
            return listOf(
                PathData(drawRectanglePath(width, height, top), color),
                PathData(drawRectanglePath(width, height, top + STACKED_LABEL_HEIGHT), white),
            )
        }

        private const val STACKED_LABEL_HEIGHT = 2

        private const val SPACER_LABEL_HEIGHT = 1

        /***** Public Functions */
        fun getLabelPill(
            context: Context,
            fillColor: Int,
            stackColors: List<Int>,
            charCount: Int
        ): Bitmap {
            val vectorPaths: MutableList<PathData> = mutableListOf()
            // For charCount 3 and two stacks, the width is 30 and the height is 15 + 6 = 21.
            val pathRectangleWidth = PER_CHAR_WIDTH * charCount
            val pathRectangleHeight =
                BASE_LABEL_HEIGHT + ROUNDED_CORNER * stackColors.size
            // With an empty stackColors no bands are added, and the main pill starts at 0 with
            // height 15.
            stackColors.forEachIndexed { index, stackColor ->
                vectorPaths.addAll(
                    getStackedPath(
                        pathRectangleWidth,
                        BASE_LABEL_HEIGHT,
                        stackColor,
                        context.resources.getColor(R.color.white, null),
                        index
                    )
                )
            }
            // The main pill is added after all stack bands, and its top offset 3*n matches the
            // extra height; with two stacks it spans 6 to 21 and its corner arcs begin at 18.
            vectorPaths.add(
                getMainPath(
                    pathRectangleWidth,
                    pathRectangleHeight,
                    ROUNDED_CORNER * stackColors.size,
                    fillColor
                )
            )
            val vector = VectorDrawableCreator.getVectorDrawable(
                context,
                pathRectangleWidth,
                pathRectangleHeight,
                pathRectangleWidth,
                pathRectangleHeight,
                vectorPaths
            )
            // The !! throws NullPointerException if the creator returns null.
            return ATMImageUtils.getBitmapFromDrawable(vector!!)
        }
    }
}
