package nz.prilavia.at.atmobile.map.components.images

import android.util.Log
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import java.util.AbstractMap
import nz.prilavia.at.atmobile.map.types.ImageEntry

class ATMImagesManager : SimpleViewManager<ATMImages>() {
  override fun getName(): String {
    return REACT_CLASS
  }

  override fun createViewInstance(context: ThemedReactContext): ATMImages {
    Log.d(LOG_TAG, "Creating a new view instance")
    return ATMImages(context)
  }

  /**
   * Each key maps either to a string URI or to a map with "uri" and an optional "scale". Scale
   * stays 0.0 when it is missing or null, and a null value gives a null entry.
   */
  @ReactProp(name = "images")
  fun setImages(component: ATMImages, map: ReadableMap) {
    val list = ArrayList<Map.Entry<String, ImageEntry?>>()
    var entry: ImageEntry?
    var value: ReadableMap?
    var uri: String?
    var scale: Double
    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      if (map.getType(key) === ReadableType.Map) {
        value = map.getMap(key)
        // Reset for each key so values from the previous key never carry over.
        uri = null
        scale = 0.0
        if (value != null) {
          uri = value.getString("uri")
          if (value.hasKey("scale") && !value.isNull("scale")) {
            scale = value.getDouble("scale")
          }
          entry = ImageEntry(uri!!, scale)
        } else {
          entry = null
        }
      } else {
        // Values that are not maps are read as a plain URI string; a null value gives a null entry.
        uri = map.getString(key)
        entry = uri?.let { ImageEntry(it) }
      }
      list.add(AbstractMap.SimpleEntry(key, entry))
    }
    component.setImages(list)
  }

  companion object {
    const val REACT_CLASS = "ATMImages"
    const val LOG_TAG = "ATMImagesManager"
  }
}
