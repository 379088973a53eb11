/*
 * Turns image sources into Android bitmaps. A string with a network, file, asset or data scheme is
 * fetched and decoded synchronously through Fresco, and the static bitmap is copied out. Any other
 * string is taken as a drawable resource name and decoded at the display's density. Drawables,
 * given by id or instance, are drawn onto an ARGB_8888 canvas at their intrinsic size, and a
 * missing drawable id is reported to Crashlytics.
 */
package nz.prilavia.at.atmobile.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Log

import androidx.core.content.res.ResourcesCompat

import com.facebook.datasource.DataSources
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

class ATMImageUtils {
    companion object {
        const val LOG_TAG = "ATMImageUtils"

        fun getBitmapFromUri(context: Context, uri: String): Bitmap? {
            Log.d(LOG_TAG, "Getting the Bitmap at the address: $uri")
            if (uri.startsWith("http://")
                || uri.startsWith("https://")
                || uri.startsWith("file://")
                || uri.startsWith("asset://")
                  || uri.startsWith("data:")) {
              val imageRequest = ImageRequestBuilder.newBuilderWithSource(
                Uri.parse(uri)).build()
              val dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context)
              return try {
                // This blocks the thread until the fetch ends. A null result, or an image that is
                // not a CloseableStaticBitmap, gives null, and the finally block closes the data
                // source even if the wait throws.
                val closeableReference = DataSources.waitForFinalResult(dataSource)
                // The reference is closed once read, so the pipeline can free or reuse its bitmap;
                // a copy is returned.
                closeableReference.use { reference ->
                  val image = reference?.get()
                  if (image is CloseableStaticBitmap) {
                    // A bitmap whose config is null is copied as ARGB_8888, and false makes the
                    // copy immutable.
                    image.underlyingBitmap.let { it.copy(it.config ?: Bitmap.Config.ARGB_8888, false) }
                  } else null
                }
              } finally {
                dataSource.close()
              }
            }
            // Try to get it from local drawable resources
            val displayMetrics = context.resources.displayMetrics
            val bitmap: Bitmap? =
                getBitmapFromResources(
                        context,
                        uri,
                        getBitmapOptions(displayMetrics))

            // Reached only for strings without a fetch scheme, so a failed network fetch never
            // falls back to resources.
            if (bitmap != null) return bitmap

            Log.w(LOG_TAG, "Failed to load bitmap from URI: $uri")
            return null
        }

      fun getBitmapFromDrawable(context: Context, drawableId: Int): Bitmap? {
        val drawable = ResourcesCompat.getDrawable(context.resources, drawableId, null);
        if (drawable == null) {
          Firebase.crashlytics.log("Drawable $drawableId not found")
          Firebase.crashlytics.recordException(
            Exception("Impossible to create a bitmap from an unfound drawable")
          )
          return null;
        }
        return getBitmapFromDrawable(drawable)
      }

      fun getBitmapFromDrawable(drawable: Drawable): Bitmap {
        // The drawable must report a positive intrinsic width and height, since createBitmap
        // rejects sizes of zero or less.
        val bitmap = Bitmap.createBitmap(
          drawable.intrinsicWidth,
          drawable.intrinsicHeight,
          Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
      }

        /**
         * getIdentifier gives 0 for a name not among the app's drawables, and decodeResource
         * returns null when it cannot decode.
         */
        fun getBitmapFromResources(
            context: Context,
            resourceName: String,
            options: BitmapFactory.Options
        ): Bitmap? =
                BitmapFactory.decodeResource(
                                context.resources,
                                context.resources.getIdentifier(
                                        resourceName,
                                        "drawable",
                                        context.packageName,
                                ),
                                options
                        )

        private fun getBitmapOptions(metrics: DisplayMetrics): BitmapFactory.Options {
            val options = BitmapFactory.Options()
            // With the target density set to densityDpi, a resource is scaled from its folder
            // density to the display's, so a 48px image from a 160dpi folder becomes 144px on a
            // 480dpi screen.
            options.inScreenDensity = metrics.densityDpi
            options.inTargetDensity = metrics.densityDpi
            return options;
        }

    }
}
