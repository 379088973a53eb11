/*
 * Drives the map's attribution button through Robolectric's dialog, toast and activity shadows.
 * openList taps the button and returns the list dialog, choose picks an entry by part of its title
 * and returns whichever dialog is newest, and openedUrl takes the next started activity after
 * checking it is a VIEW intent. The map is mounted at -36.8485, 174.7633, zoom 14, and the
 * feedback link must carry those values. JUnit makes a new instance per test, so each test gets
 * its own host, map and telemetry.
 */
package nz.prilavia.at.atmobile.map

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.mapbox.maps.plugin.attribution.attribution
import nz.prilavia.at.atmobile.MapHost
import nz.prilavia.at.atmobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomAttributionDialogTest {
  private val host = MapHost()
  private val map = host.mountMap(mapOf("initialCamera" to mapOf(
    "center" to mapOf("latitude" to -36.8485, "longitude" to 174.7633), "zoom" to 14.0)))
  private val app = host.activity.application
  /**
   * Read once from the attribution delegate. The telemetry test reads its request state after each
   * button press.
   */
  private val telemetry = map.attribution.delegate.telemetry()

  private fun latest() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

  private fun openList(): AlertDialog {
    map.attribution.button.performClick()
    host.idle()
    return latest()
  }

  /**
   * Collects each adapter item in order; titles are compared by their string form.
   */
  private fun titles(dialog: AlertDialog) = dialog.listView.adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

  /** Opens the list, picks the entry whose title contains [title], and returns the newest dialog. */
  private fun choose(title: String): AlertDialog {
    val list = openList()
    // Matches on a substring, so "Telemetry" finds "Telemetry Settings".
    shadowOf(list).clickOnItem(titles(list).indexOfFirst { "$it".contains(title) })
    host.idle()
    return latest()
  }

  /**
   * Returns null when no activity was started. The action check runs only when one was.
   */
  private fun openedUrl() = shadowOf(app).nextStartedActivity?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.data

  @Test
  fun listsAttributionsAndOpensTheirLinks() { // J9
    // The two source attributions come first, then the feedback entry, then telemetry.
    assertEquals(listOf("© Example Tiles", "© Map data contributors", "Improve this map", "Telemetry Settings"), titles(openList()))
    choose("Example Tiles")
    assertEquals(Uri.parse("https://tiles.example.org/about/"), openedUrl())
    choose("Improve this map")
    val feedback = openedUrl().toString()
    assertEquals(map.attribution.delegate.buildMapBoxFeedbackUrl(host.themedContext), feedback)
    // The feedback link carries longitude, latitude and zoom as path segments: 174.7633, -36.8485
    // and 14.0 from the mounted camera.
    assertTrue(feedback, feedback.contains("/174.7633/-36.8485/14.0/"))
  }

  @Test
  fun telemetryDialogRecordsTheChoiceOrOpensTheLink() { // J9
    // Each press opens the list and the telemetry dialog afresh, so earlier presses leave no
    // dialog behind to click.
    fun press(button: Int) {
      choose("Telemetry").getButton(button).performClick()
      host.idle()
    }
    press(DialogInterface.BUTTON_NEGATIVE)
    assertFalse(telemetry.getUserTelemetryRequestState())
    press(DialogInterface.BUTTON_POSITIVE)
    assertTrue(telemetry.getUserTelemetryRequestState())
    // Agreeing only records the choice; no browser is opened.
    assertEquals(null, shadowOf(app).nextStartedActivity)
    press(DialogInterface.BUTTON_NEUTRAL)
    assertEquals(Uri.parse(app.getString(R.string.mapbox_telemetryLink)), openedUrl())
    // The neutral button closes the telemetry dialog as well as opening the link.
    assertFalse(latest().isShowing)
  }

  @Test
  fun noBrowserShowsAToast() { // J9
    // With activity checking on, Robolectric throws when no activity resolves an intent, which
    // sends the link through the no-browser path.
    shadowOf(app).checkActivities(true)
    choose("Map data contributors")
    assertEquals(app.getString(R.string.mapbox_attributionErrorNoBrowser), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun onStopDismissesBothDialogs() { // J9
    val telemetryDialog = choose("Telemetry")
    val list = openList()
    // Both dialogs are open at once: the telemetry dialog first, then a second list over it.
    assertTrue(telemetryDialog.isShowing && list.isShowing)
    host.manager<ATMMapView>("ATMMapView").onDropViewInstance(map) // the map's lifecycle stops
    host.idle()
    // Stopping the map's lifecycle must close every dialog it opened, not just the newest.
    assertFalse(telemetryDialog.isShowing || list.isShowing)
  }
}
