// Stand-in for React Native's JNI bridge: Arguments.createMap()/createArray() build native maps that
// load libreactnativejni, which no JVM here can load. Under Robolectric (the Android host here) this
// shadow, named in robolectric.properties, hands out the bridge's Java-only map and array instead.
package com.facebook.react.bridge

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}
