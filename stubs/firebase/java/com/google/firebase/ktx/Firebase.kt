// Stand-in for Firebase (a crash-reporting service whose -ktx module is not served here).
package com.google.firebase.ktx

/** The entry point that the Firebase extensions hang off. */
object Firebase
