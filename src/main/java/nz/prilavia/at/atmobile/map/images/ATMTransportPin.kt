/*
 * Builds map pin bitmaps for several transport kinds by stacking vector path layers and turning
 * the result into a Bitmap. Each public builder supplies its own icon paths and hands them to
 * getPinDrawable. The two parking pins also fix the pin body color from resources instead of
 * taking one from the caller. getPinDrawable puts the shared pin layers from getCommonPinIcon
 * first, picks a canvas width from the ClusterSize, asks VectorDrawableCreator for a drawable and
 * converts it with ATMImageUtils. One ClusterSize argument passes unchanged through both private
 * helpers, so it controls both the optional badge layer and the canvas width, and no call caches
 * or shares anything with another.
 */
package nz.prilavia.at.atmobile.map.images

import android.content.Context
import android.graphics.Bitmap
import nz.prilavia.at.atmobile.R
import nz.prilavia.at.atmobile.utils.ATMImageUtils
import nz.prilavia.at.atmobile.utils.VectorDrawableCreator
import nz.prilavia.at.atmobile.utils.VectorDrawableCreator.PathData

/**
 * Has no instance members; every function lives in the companion object and is called through the
 * class name, without creating an instance.
 */
class ATMTransportPin {
    /**
     * Only the six pin builders are public. The size constants and the two helpers stay private,
     * so width and height can change here without touching callers.
     */
    companion object {
        /**
         * Canvas width chosen for ClusterSize.LARGE. The three widths rise with cluster size (27,
         * then 35, then 40), while the height stays the same.
         */
        private const val LARGE_CLUSTER_WIDTH = 40
        /**
         * Canvas width chosen for ClusterSize.SMALL; it sits between the plain width and the large
         * width.
         */
        private const val SMALL_CLUSTER_WIDTH = 35
        /**
         * Canvas width for ClusterSize.NONE. It is also what the else branches in getPinDrawable
         * fall back to for any value that is neither LARGE nor SMALL.
         */
        private const val NO_CLUSTER_WIDTH = 27

        /**
         * Height shared by every ClusterSize. Only the width changes with clustering, so a
         * clustered pin is wider than a plain one but never taller.
         */
        private const val CLUSTER_HEIGHT = 45

        /**
         * Drives two decisions at once: which badge path, if any, getCommonPinIcon appends, and
         * which width getPinDrawable uses. NONE gives no badge and width 27, SMALL gives the small
         * badge and width 35, and LARGE gives the large badge and width 40.
         */
        enum class ClusterSize {
            /**
             * Matches neither if in getCommonPinIcon and lands in the else branches of
             * getPinDrawable, so it gets only the four base layers and the narrowest canvas.
             */
            NONE,
            SMALL,
            /**
             * A new value added here gets no badge and width 27 until both if checks and both when
             * expressions are extended for it.
             */
            LARGE,
        }

        /**
         * Returns the layers every pin shares, in a fixed order: four base paths, plus one badge
         * path only when clusterSize is SMALL or LARGE. The list therefore always holds four or
         * five entries. Only the third base path takes the caller's color; the rest come from
         * color resources. Resources.getColor with a null theme resolves each color without a
         * theme, and the lookup runs again on each call.
         */
        private fun getCommonPinIcon(
            context: Context,
            color: Int,
            clusterSize: ClusterSize,
        ): List<PathData> {
            // A mutable list is used so the badge can be appended after the base layers. The order
            // written here is the order passed on to VectorDrawableCreator.
            val pathDataList = mutableListOf(
                PathData(
                    "M13,44.42C16.59,44.42 19.5,43.345 19.5,42.02C19.5,40.694 16.59,39.62 13," +
                            "39.62C9.41,39.62 6.5,40.694 6.5,42.02C6.5,43.345 9.41,44.42 13,44.42Z",
                    context.resources.getColor(R.color.oceanTint40_alpha50, null)
                ),
                PathData(
                    "M22.19,12.373C21.007,11.131 19.58,10.14 17.997,9.46C16.413,8.781 14.706," +
                            "8.427 12.98,8.42C11.263,8.412 9.562,8.748 7.98,9.408C6.397,10.085 4.966," +
                            "11.066 3.77,12.294C1.326,14.796 -0.027,18.145 0,21.623C0,27.829 3.82," +
                            "34.47 11.37,41.388C11.814,41.793 12.396,42.019 13,42.02C13.607,42.022 " +
                            "14.191,41.792 14.63,41.378C17.3,38.897 26,30.132 26,21.613C25.991,18." +
                            "161 24.625,14.848 22.19,12.373Z",
                    context.resources.getColor(R.color.white, null)
                ),
                PathData(
                    "M17.539,10.513C18.973,11.109 20.269,11.978 21.348,13.07C23.586,15.322" +
                            " 24.83,18.33 24.818,21.455C24.818,29.705 15.482,38.694 13.279,40.712C13.202," +
                            "40.781 13.1,40.82 12.995,40.82C12.889,40.82 12.787,40.781 12.71," +
                            "40.712C7.338,35.885 1.182,28.852 1.182,21.466C1.161,18.34 2.402," +
                            "15.331 4.641,13.08C5.722,11.987 7.019,11.117 8.455,10.522C11.34," +
                            "9.326 14.652,9.315 17.539,10.513Z",
                    color
                ),
                PathData(
                    "M4.136,21.62a8.863,9 0,1 0,17.727 0a8.863,9 0,1 0,-17.727 0z",
                    context.resources.getColor(R.color.white, null)
                )
            )
            // The LARGE and SMALL checks are separate ifs, but clusterSize holds a single value,
            // so at most one badge is appended. For LARGE the list ends with 5 entries, the badge
            // last; for NONE it stays at 4.
            if (clusterSize == ClusterSize.LARGE) {
                // Unlike the base layers, the badge PathData gets two colors and a 1.5F value.
                // Both colors come from resources, so the badge looks the same whatever color the
                // caller passes.
                pathDataList += PathData(
                    "M24,1.17L30,1.17A8.75,8.75 0,0 1,38.75 9.92L38.75,9.92A8.75,8.75 0,0 " +
                            "1,30 18.67L24,18.67A8.75,8.75 0,0 1,15.25 9.92L15.25,9.92A8.75,8.75 0,0 " +
                            "1,24 1.17z",
                    context.resources.getColor(R.color.oceanTint90, null),
                    context.resources.getColor(R.color.white, null),
                    1.5F
                )
            }
            // The SMALL badge passes the same two resource colors and 1.5F as the LARGE one; only
            // its path string differs.
            if (clusterSize == ClusterSize.SMALL) {
                pathDataList += PathData(
                    "M25,1.295L25,1.295A8.625,8.625 0,0 1,33.625 9.92L33.625,9.92A8.625,8" +
                            ".625 0,0 1,25 18.545L25,18.545A8.625,8.625 0,0 1,16.375 9.92L16.375,9" +
                            ".92A8.625,8.625 0,0 1,25 1.295z",
                    context.resources.getColor(R.color.oceanTint90, null),
                    context.resources.getColor(R.color.white, null),
                    1.5F
                )
            }
            // toList copies the builder into a read-only List, so the mutable list never leaves
            // this function.
            return pathDataList.toList()
        }

        /**
         * Joins the shared layers with one transport's icon layers, sizes the canvas from
         * clusterSize and converts the drawable to a Bitmap. It relies on VectorDrawableCreator
         * returning a non-null drawable for these inputs.
         */
        private fun getPinDrawable(
            context: Context,
            color: Int,
            transportIconPath: List<PathData>,
            clusterSize: ClusterSize,
        ): Bitmap {

            // The + operator makes a new list with the common layers first and transportIconPath
            // after them. The icon entries therefore always follow the pin body and any badge.
            // Example: a car pin with SMALL gives 4 + 1 + 1 = 6 entries.
            val allPathData = getCommonPinIcon(
                context = context,
                color = color,
                clusterSize = clusterSize
            ) + transportIconPath
            // The same width is worked out twice, once as Int and once as Float, and the height is
            // passed both ways as well, so the two pairs always carry equal numbers. Example:
            // SMALL passes 35, 45, 35f and 45f.
            val pinDrawable = VectorDrawableCreator.getVectorDrawable(
                context,
                when (clusterSize) {
                    // LARGE picks 40, the widest canvas, in step with the large badge that
                    // getCommonPinIcon appends for the same value.
                    ClusterSize.LARGE -> LARGE_CLUSTER_WIDTH
                    // SMALL picks 35. The else below covers NONE and any future value, which all
                    // get 27.
                    ClusterSize.SMALL -> SMALL_CLUSTER_WIDTH
                    else -> NO_CLUSTER_WIDTH
                },
                CLUSTER_HEIGHT,
                when (clusterSize) {
                    // This second when must map each value exactly as the first one does. If only
                    // one is edited, the Int and Float widths passed to getVectorDrawable stop
                    // matching.
                    ClusterSize.LARGE -> LARGE_CLUSTER_WIDTH
                    // SMALL again gives 35, converted to 35f by the toFloat call below.
                    ClusterSize.SMALL -> SMALL_CLUSTER_WIDTH
                    else -> NO_CLUSTER_WIDTH
                }.toFloat(),
                CLUSTER_HEIGHT.toFloat(),
                allPathData
            )

            // The !! turns a null drawable into a NullPointerException. Callers therefore get
            // either a Bitmap or a thrown exception, never a null result.
            return ATMImageUtils.getBitmapFromDrawable(drawable = pinDrawable!!)
        }

        /**
         * Car pin: the caller's color fills the pin body, and one icon path is drawn in the
         * oceanTint90 resource color. With NONE the drawable gets 5 layers; with SMALL or LARGE it
         * gets 6.
         */
        fun getCarPinIcon(
            context: Context,
            color: Int,
            clusterSize: ClusterSize,
        ): Bitmap {
            // Each call resolves its colors and builds a new Bitmap; nothing here keeps the result
            // for reuse.
            return getPinDrawable(
                context = context,
                color = color,
                transportIconPath = listOf(
                    PathData(
                        "M17.529,22.304C17.529,22.791 17.134,23.186 16.647,23.186C16.16,23" +
                                ".186 15.766,22.791 15.766,22.304C15.766,21.817 16.16,21.423 16.647,21" +
                                ".423C17.134,21.423 17.529,21.817 17.529,22.304ZM11.126,22.304C11.126," +
                                "22.791 10.732,23.186 10.245,23.186C9.758,23.186 9.363,22.791 9.363,22" +
                                ".304C9.363,21.817 9.758,21.423 10.245,21.423C10.732,21.423 11.126," +
                                "21.817 11.126,22.304ZM10.724,20.323C10.412,20.322 10.159,20.174 9.982" +
                                ",19.91C9.911,19.804 9.888,19.691 9.921,19.561C10.04,19.106 10.411,18.00" +
                                "7 10.49,17.757C10.523,17.652 10.597,17.61 10.717,17.611C11.552,17.616 " +
                                "15.357,17.616 16.191,17.611C16.311,17.61 16.386,17.652 16.419,17.757C1" +
                                "6.497,18.007 16.869,19.106 16.987,19.561C17.021,19.691 16.998,19.804 1" +
                                "6.927,19.91C16.75,20.174 16.496,20.322 16.184,20.323C15.347,20.326 11.5" +
                                "62,20.326 10.724,20.323ZM19.125,19.771C19.118,19.566 19.017,19.46 18.81" +
                                "3,19.458C18.439,19.456 18.065,19.458 17.679,19.458C17.525,18.844 17.357" +
                                ",18.538 17.214,17.907C17.033,17.11 16.504,16.663 15.688,16.661C15.554,1" +
                                "6.66 13.454,16.66 13.454,16.66C13.454,16.66 11.354,16.66 11.221," +
                                "16.661C10.404,16.663 9.876,17.11 9.695,17.907C9.552,18.538 9.384,18.8" +
                                "44 9.23,19.458C8.844,19.458 8.47,19.456 8.096,19.458C7.892,19.46 7.791," +
                                "19.566 7.783,19.771C7.782,19.807 7.782,19.844 7.782,19.88C7.779," +
                                "20.162 7.836,20.232 8.11,20.281C8.212,20.299 8.314,20.317 8.411," +
                                "20.335C8.36,20.55 8.287,20.76 8.262,20.976C8.211,21.43 8.163,21.887 8." +
                                "151,22.344C8.126,23.386 8.196,24.592 8.245,24.883C8.293,25.172 8.426," +
                                "25.593 8.777,25.593C9.03,25.596 8.994,25.593 9.248,25.593C9.547," +
                                "25.592 9.898,25.523 9.898,24.875L9.898,24.017L17.01,24.017L17.01,24.875" +
                                "C17.01,25.523 17.362,25.592 17.661,25.593C17.914,25.593 17.878,25.596 1" +
                                "8.131,25.593C18.482,25.593 18.615,25.172 18.664,24.883C18.712,24.592 1" +
                                "8.783,23.386 18.757,22.344C18.746,21.887 18.698,21.43 18.646,20.976C18." +
                                "621,20.76 18.548,20.55 18.497,20.335C18.595,20.317 18.697,20.299 18.799" +
                                ",20.281C19.072,20.232 19.13,20.162 19.127,19.88C19.126,19.844 19.126,19" +
                                ".807 19.125,19.771Z",
                        context.resources.getColor(R.color.oceanTint90, null)
                    )
                ),
                clusterSize = clusterSize
            )
        }

        /**
         * Takes no color parameter. The pin body always uses parking_lockyDock_primary and the
         * icon uses parking_lockyDock_secondary, so callers cannot recolor this pin the way they
         * can the car, bike, e-bike and scooter pins.
         */
        fun getLockyDockParkingPinIcon(
            context: Context,
            clusterSize: ClusterSize,
        ): Bitmap {
            // The body color is fetched from resources inside the call, then passed to
            // getPinDrawable through the same color argument the other builders fill from their
            // callers.
            return getPinDrawable(
                context = context,
                color = context.resources.getColor(R.color.parking_lockyDock_primary, null),
                transportIconPath = listOf(
                    PathData(
                        "M14.854,15.666L11.107,16.878C11.107,16.878 10.969,16.901 10.901," +
                                "17.074C10.832,17.247 9.18,22.516 9.17,22.542C9.161,22.568 9.094," +
                                "22.733 9.285,22.693C9.456,22.656 12.888,21.809 12.888," +
                                "21.809C12.888,21.809 12.974,21.78 12.944,21.873C12.922," +
                                "21.942 11.783,27.458 11.783,27.458C11.783,27.458 11.744," +
                                "27.596 11.834,27.631C11.949,27.675 12.008,27.556 12.008," +
                                "27.556L17.14,18.744C17.14,18.744 17.173,18.682 17.127," +
                                "18.616C17.098,18.575 17.037,18.579 16.98,18.597C16.923,18.614 " +
                                "13.427,19.704 13.427,19.704C13.427,19.704 13.347,19.721 13.393," +
                                "19.612C13.439,19.502 15.066,15.816 15.066,15.816C15.066,15." +
                                "816 15.101,15.724 15.055,15.666C15.009,15.608 14.854,15.666 " +
                                "14.854,15.666Z",
                        context.resources.getColor(R.color.parking_lockyDock_secondary, null)
                    )
                ),
                clusterSize = clusterSize
            )
        }

        /**
         * E-bike pin: the caller's color fills the body and two icon paths, both oceanTint90, are
         * appended in the order listed. With LARGE the list holds 4 + 1 + 2 = 7 entries.
         */
        fun getEBikePinIcon(
            context: Context,
            color: Int,
            clusterSize: ClusterSize,
        ): Bitmap {
            // Both icon paths share one resource color, so only the pin body reflects the color
            // argument.
            return getPinDrawable(
                context = context,
                color = color,
                transportIconPath = listOf(
                    PathData(
                        "M13.55,17.65L13.66,16.221C13.671,16.09 13.518,16.033 13.458,16" +
                                ".146L12.066,18.771C12.015,18.867 12.095,18.986 12.19,18.954L13.45" +
                                "7,18.534C13.531,18.51 13.604,18.579 13.596,18.666L13.449,20.285C1" +
                                "3.437,20.418 13.592,20.476 13.651,20.361L14.939,17.871C14.984,17.7" +
                                "84 14.925,17.677 14.837,17.684L13.667,17.785C13.599,17.791 13.544,1" +
                                "7.727 13.55,17.65Z",
                        context.resources.getColor(R.color.oceanTint90, null)
                    ),
                    PathData(
                        "M16.76,22.027C16.56,22.031 16.338,22.024 16.145,22.075L15.60" +
                                "7,20.621L16.529,20.621C16.659,20.621 16.736,20.692 16.742,20.763" +
                                "C16.748,20.834 16.63,20.869 16.535,20.881C16.496,20.885 16.458,20." +
                                "897 16.423,20.916C16.389,20.936 16.358,20.962 16.334,20.993C16.31," +
                                "21.023 16.291,21.058 16.28,21.095C16.269,21.132 16.266,21.172 16.27," +
                                "21.21C16.275,21.249 16.287,21.286 16.306,21.32C16.325,21.354 16.351," +
                                "21.383 16.382,21.407C16.436,21.448 16.538,21.471 16.606,21.472C17" +
                                ".15,21.407 17.368,21.052 17.351,20.727C17.33,20.527 17.233,20.343 1" +
                                "7.08,20.212C16.927,20.081 16.73,20.014 16.529,20.024L14.863,20.024C1" +
                                "4.849,20.025 14.835,20.029 14.822,20.036C14.81,20.043 14.8,20.054 14.7" +
                                "92,20.066C14.785,20.078 14.781,20.092 14.781,20.107C14.781,20.122" +
                                " 14.785,20.136 14.792,20.148L15.046,20.84L12.133,20.84L12.08,20.621L1" +
                                "2.346,20.621C12.462,20.621 12.582,20.582 12.623,20.462C12.674,20.236 1" +
                                "2.597,20.06 12.346,20.06L11.04,20.06C10.878,20.06 10.733,20.181 10.733" +
                                ",20.346C10.733,20.515 10.877,20.621 11.04,20.621L11.512,20.621L11.635" +
                                ",20.998L10.898,22.237C10.564,22.057 10.232,22.006 9.852,22.004C9.385" +
                                ",22.004 8.928,22.142 8.539,22.402C8.15,22.662 7.847,23.031 7.668,23.463" +
                                "C7.489,23.895 7.443,24.37 7.534,24.829C7.625,25.287 7.85,25.708 8.181," +
                                "26.039C8.511,26.369 8.932,26.594 9.391,26.685C9.849,26.777 10.325," +
                                "26.73 10.757,26.551C11.189,26.372 11.558,26.069 11.817,25.681C12.077," +
                                "25.292 12.216,24.835 12.216,24.367L12.913,24.367C13.014,24.367 13.08," +
                                "24.361 13.137,24.302L15.43,21.939L15.578,22.341C15.08,22.626 14.704," +
                                "23.082 14.518,23.625C14.332,24.167 14.349,24.759 14.567,25.289C14.785" +
                                ",25.82 15.189,26.253 15.702,26.508C16.216,26.763 16.805,26.823 17.359," +
                                "26.676C17.913,26.529 18.396,26.185 18.715,25.709C19.035,25.233 19.171" +
                                ",24.657 19.098,24.089C19.024,23.52 18.747,22.997 18.317,22.618C17.88" +
                                "6,22.239 17.333,22.029 16.76,22.027ZM9.834,26.081C9.494,26.081 9.162," +
                                "25.98 8.879,25.791C8.596,25.602 8.376,25.334 8.246,25.02C8.116,24.705" +
                                " 8.082,24.36 8.148,24.026C8.214,23.692 8.378,23.386 8.618,23.146C8.859" +
                                ",22.905 9.165,22.741 9.499,22.675C9.832,22.609 10.178,22.643 10.492,2" +
                                "2.773C10.807,22.903 11.075,23.123 11.264,23.406C11.453,23.689 11.554," +
                                "24.021 11.554,24.361C11.554,24.817 11.373,25.255 11.05,25.577C10.728,2" +
                                "5.9 10.29,26.081 9.834,26.081ZM12.133,23.765C12.019,23.309 11.733,22." +
                                "727 11.384,22.482L11.875,21.626L12.565,23.765L12.133,23.765ZM13.072,2" +
                                "3.535L12.346,21.431L15.034,21.431L13.072,23.535ZM16.736,26.081C16.396" +
                                ",26.081 16.063,25.98 15.781,25.791C15.498,25.602 15.278,25.334 15.147," +
                                "25.02C15.017,24.705 14.983,24.36 15.05,24.026C15.116,23.692 15.28,23.3" +
                                "86 15.52,23.146C15.761,22.905 16.067,22.741 16.401,22.675C16.734,22.60" +
                                "9 17.08,22.643 17.394,22.773C17.708,22.903 17.977,23.123 18.166,23.406" +
                                "C18.355,23.689 18.456,24.021 18.456,24.361C18.456,24.817 18.274,25.255" +
                                " 17.952,25.577C17.629,25.9 17.192,26.081 16.736,26.081Z",
                        context.resources.getColor(R.color.oceanTint90, null)
                    )
                ),
                clusterSize = clusterSize
            )
        }

        /**
         * Scooter pin with the same color contract as the car pin: caller color for the body and
         * oceanTint90 for both of its icon paths.
         */
        fun getScooterPinIcon(
            context: Context,
            color: Int,
            clusterSize: ClusterSize,
        ): Bitmap {
            // The two scooter paths are appended after the shared layers in this order. With NONE
            // the drawable gets 6 layers, with SMALL or LARGE it gets 7.
            return getPinDrawable(
                context = context,
                color = color,
                transportIconPath = listOf(
                    PathData(
                        "M17.197,23.508L16.1,17.059C16.083,16.956 16.031,16.863 15.952," +
                                "16.796C15.873,16.729 15.773,16.693 15.669,16.693L14.442,16.693C1" +
                                "4.325,16.693 14.212,16.739 14.13,16.822C14.047,16.905 14,17.018 14," +
                                "17.135C14,17.253 14.047,17.366 14.13,17.449C14.212,17.532 14.325," +
                                "17.578 14.442,17.578L15.292,17.578L16.023,21.866C15.968,21.895 1" +
                                "5.92,21.936 15.882,21.984L14.425,23.798L11.416,23.798C11.14,23.2" +
                                "69 10.71,22.837 10.184,22.557C9.657,22.278 9.059,22.165 8.467,22" +
                                ".233C8.357,22.25 8.259,22.309 8.191,22.396C8.122,22.482 8.089," +
                                "22.592 8.097,22.702C8.105,22.813 8.154,22.916 8.235,22.992C8.31" +
                                "5,23.068 8.421,23.111 8.531,23.113C9.104,23.051 9.678,23.217 10.1" +
                                "29,23.575C10.58,23.933 10.873,24.454 10.944,25.026C10.958,25.13" +
                                "2 11.011,25.228 11.091,25.298C11.172,25.367 11.274,25.405 11.381," +
                                "25.404L14.071,25.404C14.137,25.405 14.202,25.391 14.261,25.362C1" +
                                "4.321,25.333 14.373,25.291 14.413,25.239L16.23,22.983L16.348,23." +
                                "662C16.141,23.775 15.969,23.941 15.848,24.144C15.728,24.347 15." +
                                "664,24.578 15.663,24.813C15.663,25.067 15.734,25.315 15.87,25.529" +
                                "C16.005,25.743 16.199,25.914 16.428,26.022C16.657,26.129 16.913," +
                                "26.169 17.163,26.136C17.414,26.103 17.651,25.998 17.845,25.835C1" +
                                "8.038,25.672 18.181,25.457 18.257,25.215C18.333,24.974 18.338,24" +
                                ".715 18.272,24.471C18.206,24.226 18.071,24.005 17.884,23.835C17." +
                                "696,23.664 17.464,23.551 17.215,23.508L17.197,23.508Z",
                        context.resources.getColor(R.color.oceanTint90, null)
                    ),
                    PathData(
                        "M9.009,26.142C9.742,26.142 10.336,25.547 10.336,24.813C10.336," +
                                "24.08 9.742,23.485 9.009,23.485C8.276,23.485 7.682,24.08 7.682," +
                                "24.813C7.682,25.547 8.276,26.142 9.009,26.142Z",
                        context.resources.getColor(R.color.oceanTint90, null)
                    )
                ),
                clusterSize = clusterSize
            )
        }

        /**
         * Bicycle pin: one oceanTint90 icon path after the shared layers. The color argument only
         * reaches the third common layer.
         */
        fun getBikePinIcon(
            context: Context,
            color: Int,
            clusterSize: ClusterSize,
        ): Bitmap {
            // The canvas width still follows clusterSize through getPinDrawable. Example: NONE
            // gives a 27 by 45 canvas, LARGE gives 40 by 45.
            return getPinDrawable(
                context = context,
                color = color,
                transportIconPath = listOf(
                    PathData(
                        "M16.608,20.059C16.409,20.063 16.187,20.055 15.994,20.106L15.456," +
                                "18.652L16.378,18.652C16.508,18.652 16.585,18.723 16.59,18.794C16.596" +
                                ",18.865 16.478,18.9 16.384,18.912C16.344,18.916 16.306,18.928 16.272," +
                                "18.948C16.237,18.967 16.207,18.993 16.183,19.024C16.158,19.054 16.14," +
                                "19.089 16.129,19.126C16.118,19.164 16.114,19.203 16.119,19.241C16.123," +
                                "19.28 16.135,19.317 16.154,19.351C16.174,19.385 16.199,19.414 16.23," +
                                "19.438C16.284,19.479 16.386,19.502 16.455,19.503C16.998,19.438 17.217," +
                                "19.083 17.199,18.758C17.178,18.559 17.081,18.374 16.929,18.243C16.776," +
                                "18.112 16.579,18.045 16.378,18.055L14.711,18.055C14.697,18.056 14.683," +
                                "18.06 14.671,18.067C14.658,18.075 14.648,18.085 14.641,18.097C14.633," +
                                "18.109 14.629,18.124 14.629,18.138C14.629,18.153 14.633,18.167 14.641" +
                                ",18.179L14.895,18.871L11.981,18.871L11.928,18.652L12.194,18.652C12.31" +
                                "1,18.652 12.431,18.613 12.472,18.493C12.523,18.267 12.445,18.091 12.19" +
                                "4,18.091L10.888,18.091C10.727,18.091 10.581,18.212 10.581,18.377C10.58" +
                                "1,18.546 10.726,18.652 10.888,18.652L11.36,18.652L11.484,19.029L10.747" +
                                ",20.268C10.412,20.088 10.08,20.037 9.701,20.035C9.233,20.035 8.776,20." +
                                "174 8.387,20.433C7.999,20.693 7.696,21.062 7.517,21.494C7.338,21.926 7" +
                                ".291,22.401 7.382,22.86C7.474,23.318 7.699,23.739 8.029,24.07C8.36,24." +
                                "4 8.781,24.625 9.239,24.717C9.698,24.808 10.173,24.761 10.605,24.582C1" +
                                "1.037,24.403 11.406,24.1 11.666,23.712C11.925,23.323 12.064,22.866 12." +
                                "064,22.399L12.761,22.399C12.863,22.399 12.929,22.392 12.986,22.333L15." +
                                "279,19.97L15.426,20.372C14.929,20.657 14.552,21.113 14.366,21.656C14.1" +
                                "8,22.198 14.198,22.79 14.416,23.32C14.634,23.851 15.037,24.284 15.551," +
                                "24.539C16.064,24.794 16.653,24.854 17.208,24.707C17.762,24.56 18.244," +
                                "24.216 18.564,23.741C18.884,23.265 19.02,22.689 18.946,22.12C18.873," +
                                "21.551 18.595,21.028 18.165,20.649C17.735,20.27 17.182,20.06 16.608,2" +
                                "0.059ZM9.683,24.112C9.343,24.112 9.01,24.011 8.728,23.822C8.445,23.6" +
                                "33 8.224,23.365 8.094,23.051C7.964,22.736 7.93,22.391 7.996,22.057C8." +
                                "063,21.723 8.226,21.417 8.467,21.177C8.707,20.936 9.014,20.772 9.347," +
                                "20.706C9.681,20.64 10.027,20.674 10.341,20.804C10.655,20.934 10.924," +
                                "21.154 11.113,21.437C11.302,21.72 11.402,22.052 11.402,22.393C11.402," +
                                "22.849 11.221,23.286 10.899,23.608C10.576,23.931 10.139,24.112 9.683," +
                                "24.112ZM11.981,21.796C11.868,21.34 11.581,20.758 11.233,20.513L11.72" +
                                "4,19.657L12.413,21.796L11.981,21.796ZM12.92,21.566L12.194,19.462L14.8" +
                                "83,19.462L12.92,21.566ZM16.585,24.112C16.244,24.112 15.912,24.011 15." +
                                "629,23.822C15.347,23.633 15.126,23.365 14.996,23.051C14.866,22.736 14" +
                                ".832,22.391 14.898,22.057C14.964,21.723 15.128,21.417 15.369,21.177C1" +
                                "5.609,20.936 15.915,20.772 16.249,20.706C16.583,20.64 16.928,20.674 1" +
                                "7.243,20.804C17.557,20.934 17.825,21.154 18.014,21.437C18.203,21.72 1" +
                                "8.304,22.052 18.304,22.393C18.304,22.849 18.123,23.286 17.8,23.608C17." +
                                "478,23.931 17.041,24.112 16.585,24.112Z",
                        context.resources.getColor(R.color.oceanTint90, null)
                    )
                ),
                clusterSize = clusterSize
            )
        }

        /**
         * Parking pin with no color parameter: the body always takes parking_AT and the single
         * icon path takes oceanTint90. The clusterSize argument still adds a badge and widens the
         * canvas as for the other pins.
         */
        fun getBikeParkingPinIcon(
            context: Context,
            clusterSize: ClusterSize,
        ): Bitmap {
            // The parking_AT color is resolved on every call and passed to getPinDrawable in place
            // of a caller-supplied color.
            return getPinDrawable(
                context = context,
                color = context.resources.getColor(R.color.parking_AT, null),
                transportIconPath = listOf(
                    PathData(
                        "M14.524,20.778C14.275,21.005 13.927,21.118 13.479,21.118L11.988," +
                                "21.118C11.834,21.118 11.709,20.993 11.709," +
                                "20.837L11.709,18.615C11.709,18.46 11.834,18.334 11.988,18.334L13.479," +
                                "18.334C13.927,18.334 14.275,18.439 14.524,18.649C14.773,18.858" +
                                " 14.897,19.209 14.897,19.701C14.897,20.193 14.773,20.552 14.524," +
                                "20.778M16.018,17.424C15.465,16.936 14.724,16.693 13.793,16.693L10" +
                                ".036,16.693C9.882,16.693 9.757,16.818 9.757,16.973L9.757," +
                                "25.866C9.757,26.021 9.882,26.147 10.036,26.147L11.429," +
                                "26.147C11.584,26.147 11.709,26.021 11.709," +
                                "25.866L11.709,23.028C11.709,22.873 11.834,22.747 11.988," +
                                "22.747L13.666,22.747C14.687,22.747 15.473,22.517 16.023," +
                                "22.055C16.573,21.593 16.848,20.804 16.848," +
                                "19.688C16.848,18.666 16.572,17.911 16.018,17.424",
                        context.resources.getColor(R.color.oceanTint90, null)
                    )
                ),
                clusterSize = clusterSize
            )
        }
    }
}
