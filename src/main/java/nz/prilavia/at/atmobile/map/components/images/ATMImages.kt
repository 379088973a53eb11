/*
 * Holds a set of named images and loads them as images into a Mapbox map style. addToMap must run
 * before any image reaches a style: it records the map view once the style is ready and pushes
 * every held image. Later setImages calls merge into the held map and push only ids that were
 * absent or null before. removeFromMap removes the held ids from the style and forgets both the
 * map and the images.
 */
package nz.prilavia.at.atmobile.map.components.images

import android.util.Log
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.view.ReactViewGroup
import com.mapbox.maps.Style
import java.util.HashMap
import nz.prilavia.at.atmobile.map.ATMMapView
import nz.prilavia.at.atmobile.map.types.ImageEntry
import nz.prilavia.at.atmobile.utils.ATMImageUtils

class ATMImages(context: ThemedReactContext) : ReactViewGroup(context) {

  /**
   * Entries are only ever added or replaced until removeFromMap clears them.
   */
  private val mImages: MutableMap<String, ImageEntry?> =
    HashMap()
  private var mMapView: ATMMapView? = null

  fun addToMap(mapView: ATMMapView) {
    Log.d(LOG_TAG, "Adding to a map view")
    mapView.mapboxMap.getStyle { style: Style ->
      mMapView = mapView
      addImagesToStyle(mImages, style)
    }
  }

  fun removeFromMap() {
    Log.d(LOG_TAG, "Removing from a map view")
    if (mMapView != null) {
      removeImages(mMapView!!)
    }
    mMapView = null
    mImages.clear()
  }

  fun setImages(images: List<Map.Entry<String, ImageEntry?>>) {
    Log.d(LOG_TAG, "Setting ${images.size} images")
    val newImages: MutableMap<String, ImageEntry?> = HashMap()
    for ((key, value) in images) {
      // put returns the previous value. With {a→A} held and [a→A2, b→B] given, only b is pushed,
      // while a's new entry is stored and the style keeps the image already under a.
      val old = mImages.put(key, value)
      if (old == null) {
        newImages[key] = value
      }
    }
    mMapView?.let { mapView ->
      mapView.mapboxMap?.let {
        it.getStyle { style: Style -> addImagesToStyle(newImages, style) }
      }
    }
  }

  private fun addImagesToStyle(
    images: Map<String, ImageEntry?>?,
    style: Style
  ) {
    images?.let {
      val imageList = ArrayList(it.entries)
      addRemoteImages(imageList, style)
    }
  }

  private fun removeImages(mapView: ATMMapView) {
    Log.d(LOG_TAG, "Removing map images")
    mapView.mapboxMap.getStyle { style: Style ->
      for ((key) in mImages.entries) {
        // Every held id is removed, including ids whose image never loaded.
        style.removeStyleImage(key)
      }
    }
  }

  private fun addRemoteImages(
    imageEntries: List<Map.Entry<String, ImageEntry?>>?,
    style: Style
  ) {
    if (imageEntries == null) {
      return
    }
    for ((id, entry) in imageEntries) {
      // Ids already in the style are skipped, and a null entry or a URI that yields no bitmap is
      // left out.
      if (!hasImage(id, style)) {
        val image =
          entry?.let { ATMImageUtils.getBitmapFromUri(context, it.uri) }
        if (image != null) {
          style.addImage(id, image)
        }
      }
    }
  }

  private fun hasImage(imageId: String?, style: Style): Boolean {
    return imageId != null && style.getStyleImage(imageId) != null
  }

  companion object {
    const val LOG_TAG = "ATMImages"
  }

}
