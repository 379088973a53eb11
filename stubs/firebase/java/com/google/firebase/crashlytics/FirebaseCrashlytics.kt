// Stand-in for Firebase Crashlytics, a crash-reporting service that cannot be had here: it writes
// what it is given to Logcat.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics internal constructor() {
  fun log(message: String) {
    Log.i(TAG, message)
  }

  fun recordException(throwable: Throwable) {
    Log.e(TAG, "Non-fatal exception recorded", throwable)
  }

  companion object {
    private const val TAG = "Crashlytics"
    internal val instance = FirebaseCrashlytics()
  }
}
