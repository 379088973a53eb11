/*
 * Converts Gson JSON trees into React Native bridge maps and arrays, and Kotlin lists into Gson
 * arrays. toWritableMap and toWritableArray call each other to walk nested objects and arrays,
 * copying booleans, numbers as doubles, and strings. toJsonArray goes the other way for one level
 * only, turning any value it has no case for into its string form.
 */
package nz.prilavia.at.atmobile.utils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class ConvertUtils {
    companion object {
        fun toWritableMap(jsonObject: JsonObject?): WritableMap {
            val writableMap: WritableMap = Arguments.createMap()

            // A null object gives an empty map, not null.
            val iterator = jsonObject?.entrySet()?.iterator() ?: return writableMap

            while (iterator.hasNext()) {
                val pair = iterator.next()
                val key = pair.key
                val value = pair.value
                // JSON null values match none of these branches, so their keys are left out of the
                // map instead of being set to null.
                if (value.isJsonPrimitive) {
                    val valuePrimitive = value.asJsonPrimitive
                    when {
                        valuePrimitive.isBoolean -> {
                            writableMap.putBoolean(key, valuePrimitive.asBoolean)
                        }
                        // Every number becomes a double, so 9007199254740993 arrives as
                        // 9007199254740992.
                        valuePrimitive.isNumber -> {
                            writableMap.putDouble(key, valuePrimitive.asDouble)
                        }
                        else -> {
                            writableMap.putString(key, valuePrimitive.asString)
                        }
                    }
                } else if (value.isJsonArray) {
                    writableMap.putArray(key, toWritableArray(value.asJsonArray))
                } else if (value.isJsonObject) {
                    writableMap.putMap(key, toWritableMap(value.asJsonObject))
                }
            }
            return writableMap
        }

        fun toWritableArray(array: JsonArray): WritableArray {
            val writableArray: WritableArray = Arguments.createArray()

            // JSON null elements are dropped, so [1, null, 2] becomes a bridge array of 1.0 and
            // 2.0, and later indices shift.
            for (arrayValue in array) {
                if (arrayValue.isJsonArray) {
                    writableArray.pushArray(toWritableArray(arrayValue.asJsonArray))
                } else if (arrayValue.isJsonObject) {
                    writableArray.pushMap(toWritableMap(arrayValue.asJsonObject))
                } else if (arrayValue.isJsonPrimitive) {
                    val valuePrimitive = arrayValue.asJsonPrimitive
                    when {
                        valuePrimitive.isBoolean -> {
                            writableArray.pushBoolean(valuePrimitive.asBoolean)
                        }
                        valuePrimitive.isNumber -> {
                            writableArray.pushDouble(valuePrimitive.asDouble)
                        }
                        else -> {
                            writableArray.pushString(valuePrimitive.asString)
                        }
                    }
                }
            }
            return writableArray;
        }

        /**
         * A null list gives null, whereas toWritableMap returns an empty map for null.
         */
        fun toJsonArray(array: List<*>?): JsonArray? {
            array ?: return null

            // fold threads one JsonArray through the list, and each step appends and returns it. A
            // nested list or a null element goes through the else branch as toString(), so null
            // becomes the string "null".
            return array.fold(JsonArray()) { jsonArray, value ->
                when (value) {
                    is String -> jsonArray.add(value)
                    is Char -> jsonArray.add(value)
                    is Number -> jsonArray.add(value)
                    is Boolean -> jsonArray.add(value)
                    is JsonElement -> jsonArray.add(value)
                    else -> jsonArray.add(value.toString())
                }
                jsonArray
            }
        }
    }
}
