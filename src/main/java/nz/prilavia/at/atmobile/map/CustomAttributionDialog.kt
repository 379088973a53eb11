/*
 * Shows the map's attributions as a list in an AlertDialog and acts on the entry the user taps.
 * showAttribution stores the delegate, its telemetry and the parsed attribution list, then builds
 * the dialog with this object as the click listener. onClick indexes into that same list, so
 * showAttribution must run first. A title containing the telemetry keyword opens a second dialog
 * that records the user's telemetry choice, and any other entry opens its URL in a browser. onStop
 * dismisses whichever of the two dialogs is still showing.
 */
package nz.prilavia.at.atmobile.map

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.ArrayAdapter
import android.widget.Toast

import com.mapbox.maps.module.MapTelemetry
import com.mapbox.maps.plugin.attribution.Attribution
import com.mapbox.maps.plugin.attribution.AttributionDialogManager
import com.mapbox.maps.plugin.attribution.AttributionParserConfig
import com.mapbox.maps.plugin.delegates.MapAttributionDelegate

import nz.prilavia.at.atmobile.R

/**
 * This is a Custom AlertDialog to display MapBox Attributions.
 */
class CustomAttributionDialog(private val context: Context) :
    AttributionDialogManager,
    DialogInterface.OnClickListener {

  private val contributeKeyword: String = "contribute"
  private val telemetryKeyword: String = "Telemetry"
  private val attributionParserConfig: AttributionParserConfig = AttributionParserConfig(true, true, true, true)

  private var telemetry: MapTelemetry? = null
  private var mapAttributionDelegate: MapAttributionDelegate? = null
  /**
   * Set only in showAttribution; a click arriving before that would throw
   * UninitializedPropertyAccessException.
   */
  private lateinit var attributionList: List<Attribution>
  private var dialog: AlertDialog? = null
  private var telemetryDialog: AlertDialog? = null

  override fun showAttribution(mapAttributionDelegate: MapAttributionDelegate) {
    this.mapAttributionDelegate = mapAttributionDelegate
    this.telemetry = mapAttributionDelegate.telemetry()
    // All three fields are updated before the finishing check, so they change even when no dialog
    // is shown.
    this.attributionList = mapAttributionDelegate.parseAttributions(context, attributionParserConfig)

    // A dialog needs a live window, so nothing is shown for an Activity that is already finishing.
    if (context is Activity && context.isFinishing) {
      // context is no longer valid
      return
    } else {
      // Titles keep the order of attributionList, so the adapter position passed to onClick
      // indexes straight into that list.
      val linkList = attributionList.map { it.title }.toTypedArray()

      val builder = AlertDialog.Builder(context)
      builder.setTitle(R.string.mapbox_attributionsDialogTitle)
      builder.setAdapter(
        ArrayAdapter(
          context,
          R.layout.mapbox_attribution_list_item,
          linkList
        ), this
      )
      // The reference is kept so that onStop can dismiss the dialog.
      dialog = builder.show()
    }
  }

  /**
   * Each dialog is null until it has been shown once, and only a showing dialog is dismissed.
   */
  override fun onStop() {
    dialog?.let { dia ->
      if (dia.isShowing) {
        dia.dismiss()
      }
    }

    telemetryDialog?.let { dia ->
      if (dia.isShowing) {
        dia.dismiss()
      }
    }
  }

  override fun onClick(dialogInterface: DialogInterface, position: Int) {
    // The match is a case-sensitive substring test on the title, not on the URL.
    if (attributionList[position].title.contains(telemetryKeyword)) {
      showTelemetryDialog()
    } else {
      showWebPage(attributionList[position].url)
    }
  }

  private fun showTelemetryDialog() {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(R.string.mapbox_attributionTelemetryTitle)
    builder.setMessage(R.string.mapbox_attributionTelemetryMessage)
    // Positive opts in and negative opts out; neutral opens the telemetry link and leaves the
    // state unchanged.
    builder.setPositiveButton(R.string.mapbox_attributionTelemetryPositive) { dialogInterface, _ ->
      telemetry?.setUserTelemetryRequestState(true)
      dialogInterface.cancel()
    }
    builder.setNeutralButton(R.string.mapbox_attributionTelemetryNeutral) { dialogInterface, _ ->
      showWebPage(context.resources.getString(R.string.mapbox_telemetryLink))
      dialogInterface.cancel()
    }
    builder.setNegativeButton(R.string.mapbox_attributionTelemetryNegative) { dialog, _ ->
      telemetry?.setUserTelemetryRequestState(false)
      dialog.cancel()
    }
    telemetryDialog = builder.show()
  }

  private fun showWebPage(url: String) {
    var webUrl = url
    // handle mapbox feedback using telemetry
    if (webUrl.contains(contributeKeyword)) {
      mapAttributionDelegate?.let { delegate ->
        webUrl = delegate.buildMapBoxFeedbackUrl(context)
      }
    }
    // open web page
    try {
      val intent = Intent(Intent.ACTION_VIEW)
      intent.data = Uri.parse(webUrl)
      context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
      Toast.makeText(context, R.string.mapbox_attributionErrorNoBrowser, Toast.LENGTH_LONG).show()
    }
  }
}
