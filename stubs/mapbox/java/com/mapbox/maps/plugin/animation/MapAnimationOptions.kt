// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: animated camera moves.
package com.mapbox.maps.plugin.animation

import android.animation.Animator
import android.animation.TimeInterpolator
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

class MapAnimationOptions private constructor(val duration: Long, val interpolator: TimeInterpolator?) {
  class Builder {
    private var duration: Long? = null
    private var interpolator: TimeInterpolator? = null
    fun duration(duration: Long) = apply { this.duration = duration }
    fun interpolator(interpolator: TimeInterpolator) = apply { this.interpolator = interpolator }
    fun build() = MapAnimationOptions(duration!!, interpolator)
  }

  companion object {
    fun mapAnimationOptions(block: Builder.() -> Unit): MapAnimationOptions = Builder().apply(block).build()
  }
}

/**
 * Eases the camera to [cameraOptions] (null fields keep their value) with a ValueAnimator run by
 * the main looper, over the options' duration; a running ease is cancelled first. The listener
 * hears start, then end once the camera is there (a cancelled ease: cancel and no end).
 */
fun MapboxMap.easeTo(
  cameraOptions: CameraOptions,
  animationOptions: MapAnimationOptions,
  animatorListener: Animator.AnimatorListener? = null,
) = ease(cameraOptions, animationOptions.duration, animationOptions.interpolator, animatorListener)
