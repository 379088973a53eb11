package nz.prilavia.at.atmobile

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.memory.BitmapPoolType
import com.facebook.imagepipeline.memory.PoolConfig
import com.facebook.imagepipeline.memory.PoolFactory
import com.facebook.imagepipeline.platform.PlatformDecoderOptions
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.ViewManager
import java.lang.reflect.Proxy
import nz.prilavia.at.atmobile.map.ATMMapPackage
import nz.prilavia.at.atmobile.map.ATMMapView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One event as JS receives it: the view tag (null for device events), its name and payload. */
data class JsEvent(val tag: Int?, val name: String, val payload: Any?)

/**
 * Plays the React Native host, as its UI manager does: a Robolectric activity, a React context
 * whose JS side records (and can print) each event, the modules and view managers that
 * ATMMapPackage hands out, and the manager calls that mount views and send commands.
 */
class MapHost(private val print: Boolean = false) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val events = mutableListOf<JsEvent>()

  val reactContext = object : ReactApplicationContext(activity) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
        when (method.name) {
          "receiveEvent" -> record(JsEvent(args[0] as Int, args[1] as String, args[2]))
          "emit" -> record(JsEvent(null, args[0] as String, args[1]))
        }
        null
      } as T
  }
  val themedContext = ThemedReactContext(reactContext, activity)
  val modules: List<NativeModule> = ATMMapPackage().createNativeModules(reactContext)
  val managers: Map<String, ViewManager<*, *>> =
    ATMMapPackage().createViewManagers(reactContext).associateBy { it.name }
  private var nextTag = 1

  init {
    initFresco(activity)
  }

  private fun record(event: JsEvent) {
    events += event
    if (print) println("JS <- [${event.tag ?: "device"}] ${event.name} ${event.payload}")
  }

  @Suppress("UNCHECKED_CAST")
  fun <V : View> manager(name: String) = managers.getValue(name) as ViewManager<V, *>

  /** createView then the @ReactProp setters, as the UI manager mounts a component. */
  fun <V : View> create(name: String, props: Map<String, Any?> = emptyMap()): V {
    val view = manager<V>(name).createView(nextTag++, themedContext, null, null, JSResponderHandler())
    update(name, view, props)
    return view
  }

  fun <V : View> update(name: String, view: V, props: Map<String, Any?>) {
    if (props.isNotEmpty()) manager<V>(name).updateProperties(view, ReactStylesDiffMap(js(props) as JavaOnlyMap))
  }

  /** A map laid out in the activity at a phone's size, loaded, with its events so far. */
  fun mountMap(props: Map<String, Any?>): ATMMapView {
    val map = create<ATMMapView>("ATMMapView", props)
    activity.setContentView(map, ViewGroup.LayoutParams(MATCH, MATCH))
    idle()
    return map
  }

  fun addChild(parentName: String, parent: View, child: View, index: Int) {
    @Suppress("UNCHECKED_CAST")
    (managers.getValue(parentName) as ViewGroupManager<ViewGroup>).addView(parent as ViewGroup, child, index)
    idle()
  }

  fun command(map: ATMMapView, name: String, vararg args: Any?) {
    manager<ATMMapView>("ATMMapView").receiveCommand(map, name, js(args.toList()) as JavaOnlyArray)
    idle()
  }

  /** A finger down and up at a pixel of the view. */
  fun tap(view: View, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    idle()
  }

  /** A finger dragged across the view in steps. */
  fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
    for (step in 1..10) {
      val x = fromX + (toX - fromX) * step / 10
      val y = fromY + (toY - fromY) * step / 10
      view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16L, MotionEvent.ACTION_MOVE, x, y, 0))
    }
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, toX, toY, 0))
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun named(name: String) = events.filter { it.name == name }

  companion object {
    private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT

    /** JS values as the bridge hands them over: maps and arrays become JavaOnlyMap / JavaOnlyArray. */
    fun js(value: Any?): Any? = when (value) {
      is Map<*, *> -> JavaOnlyMap().also { map -> value.forEach { (k, v) -> putJs(map, k as String, js(v)) } }
      is List<*> -> JavaOnlyArray.from(value.map { js(it) })
      else -> value
    }

    private fun putJs(map: JavaOnlyMap, key: String, value: Any?) = when (value) {
      null -> map.putNull(key)
      is JavaOnlyMap -> map.putMap(key, value)
      is JavaOnlyArray -> map.putArray(key, value)
      is String -> map.putString(key, value)
      is Boolean -> map.putBoolean(key, value)
      is Int -> map.putInt(key, value)
      else -> map.putDouble(key, (value as Number).toDouble())
    }

    /**
     * Fresco as the React Native host starts it, with its Java-only decoders (no native code here).
     * Its state is static and outlives a test in Robolectric's sandbox, so each host starts it anew.
     */
    fun initFresco(activity: Activity) {
      if (Fresco.hasBeenInitialized()) Fresco.shutDown()
      val pools = PoolFactory(PoolConfig.newBuilder().setBitmapPoolType(BitmapPoolType.DUMMY).build())
      val config = ImagePipelineConfig.newBuilder(activity.applicationContext)
        .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
        .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
        .setPoolFactory(pools)
      config.experiment().setNativeCodeDisabled(true).setPlatformDecoderOptions(PlatformDecoderOptions(true, true))
      Fresco.initialize(activity.applicationContext, config.build())
    }
  }
}
