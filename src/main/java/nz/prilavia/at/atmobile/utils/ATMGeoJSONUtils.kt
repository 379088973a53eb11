package nz.prilavia.at.atmobile.utils

import com.facebook.react.bridge.WritableMap
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mapbox.geojson.Feature

/**
 * Turns GeoJSON objects into React Native bridge maps, for event payloads.
 */
class ATMGeoJSONUtils {
    companion object {
        /**
         * The feature as its GeoJSON object: type, id (when it has one), geometry and properties.
         * Numbers arrive as doubles and null members are left out, as ConvertUtils does.
         */
        fun fromFeature(feature: Feature): WritableMap {
            val json = JsonParser.parseString(feature.toJson()).asJsonObject
            // toJson leaves out empty properties; the payload always carries them.
            if (!json.has("properties")) {
                json.add("properties", JsonObject())
            }
            return ConvertUtils.toWritableMap(json)
        }
    }
}
