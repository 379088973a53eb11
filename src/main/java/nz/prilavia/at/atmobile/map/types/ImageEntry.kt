/*
 * Holds an image URI and a scale, which Java callers may omit.
 */
package nz.prilavia.at.atmobile.map.types

class ImageEntry @JvmOverloads constructor(val uri: String, private var scale: Double = defaultScale) {
    companion object {
        const val defaultScale: Double = 0.0
    }
}
