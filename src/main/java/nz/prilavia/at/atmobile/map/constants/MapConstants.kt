/*
 * Shared map tuning values: the default animation length, the zoom levels at which transport dots,
 * pins, route labels and stops start to show, the size limits for stop circles, and map layer ids.
 */
package nz.prilavia.at.atmobile.map.constants

class MapConstants {
    companion object {
        const val DEFAULT_ANIMATION_DURATION_MILLISECONDS = 500L

        // Zoom levels
        const val MIN_ZOOM_LEVEL_FOR_TRANSPORT_DOTS = 12.0
        /**
         * Pins start at a higher zoom than dots (15 against 12).
         */
        const val MIN_ZOOM_LEVEL_FOR_TRANSPORT_PINS = 15.0
        const val MIN_ZOOM_LEVEL_FOR_ROUTE_LABEL = 11.0
        const val MIN_ZOOM_LEVEL_FOR_STOPS = 13.0

        // Sizes
        const val MAX_SELECTED_STOP_CIRCLE_SIZE = 12.0
        const val MIN_SELECTED_STOP_CIRCLE_SIZE = 4.5
        const val MAX_STOP_CIRCLE_SIZE = 9.0
        const val MIN_STOP_CIRCLE_SIZE = 3.5

        // Map layers
        const val LAYERS_ROAD_LABEL_ID = "road-label"
        const val LAYERS_USER_LOCATION_ID = "mapbox-location-indicator-layer"
        const val LOCATION_CHANGE_THRESHOLD_METERS = 10
    }
}
