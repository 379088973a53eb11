/*
 * Picks a color int by parsing the given string when present, otherwise reading colorRes from
 * resources.
 */
package nz.prilavia.at.atmobile.utils

import android.content.Context
import android.graphics.Color

class ColorUtils {
  companion object {
    fun getColorOrDefault(context: Context, color: String?, colorRes: Int): Int {
      return if (color != null) Color.parseColor(color) else context.resources.getColor(colorRes,
        null)
    }
  }
}
