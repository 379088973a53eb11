// Stand-in for the Mapbox Maps SDK for Android, which cannot be had here: plugins follow the map's lifecycle.
package com.mapbox.maps.plugin

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewTreeLifecycleOwner

/**
 * Calls [onEvent] with each event of the lifecycle owner that the view tree of [view] has once the
 * view is attached (observed once per owner), as the plugins stop and start with the map.
 */
internal fun observeMapLifecycle(view: View, onEvent: (Lifecycle.Event) -> Unit) {
  val observed = mutableSetOf<Any>()
  val hook = {
    ViewTreeLifecycleOwner.get(view)?.takeIf { observed.add(it) }?.lifecycle
      ?.addObserver(LifecycleEventObserver { _, event -> onEvent(event) })
  }
  if (view.isAttachedToWindow) hook()
  view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) { hook() }
    override fun onViewDetachedFromWindow(v: View) {}
  })
}
