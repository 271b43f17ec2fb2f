/*
 * Checks the receipt window that an openHtmlWindow message opens. The URL-encoded HTML is decoded
 * and handed to WebViewActivity, which loads it, shows a download item and closes on Up.
 * Downloading writes the page as a PDF under Documents/Notes in the app's external files and opens
 * a chooser for a PDF viewer. With no viewer installed, a dialog leads to a store page instead.
 * HTML showing cargando.gif starts no activity but a loading dialog, which the next real receipt
 * closes.
 */
package com.brisaza

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReceiptTest {
    /**
     * The PDF must contain each of these three lines.
     */
    private val lines = listOf("Recibo de depósito", "Monto: 250.00 MXN", "Folio: 778899")
    private val receipt = "<html><body><h3>${lines[0]}</h3><p>${lines[1]}</p><p>${lines[2]}</p></body></html>"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the intent the message started, or null when none was started.
     */
    private fun openHtmlWindow(main: MainActivity, html: String): Intent? {
        bridgeOf(main).messageHandlers("openHtmlWindow:" + URLEncoder.encode(html, "UTF-8"))
        idle()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Builds WebViewActivity from the very intent the main activity started, so its extras are the
     * ones the bridge set.
     */
    private fun openReceipt(): WebViewActivity {
        val intent = openHtmlWindow(startApp(), receipt)!!
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun receiptShowsUnderToolbarWithDownloadAndUpCloses() {
        val activity = openReceipt()
        assertEquals(receipt, shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data)
        // The menu is checked only after one second of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar2)!!.menu.findItem(R.id.action_download))
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun gifShowsLoadingUntilReceiptOpens() {
        val main = startApp()
        assertNull(openHtmlWindow(main, "<img src=\"cargando.gif\">"))
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        assertNotNull(openHtmlWindow(main, receipt))
        assertFalse(loading.isShowing)
    }

    @Test
    fun downloadWritesReceiptPdfAndOpensChooser() {
        val activity = openReceipt()
        val viewer = ComponentName("com.visor.pdf", "com.visor.pdf.VisorActivity")
        // Registering an activity that handles VIEW intents for application/pdf provides a viewer,
        // so the chooser is opened instead of the store dialog.
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("application/pdf")
            })
        }
        shadowOf(activity).clickMenuItem(R.id.action_download)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The PDF is shared as a content URI of the app's FileProvider with read permission
        // granted, not as a file path.
        assertEquals("com.brisaza.casino.provider", view.data?.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The name ends in two digit groups of eight and six.
        val pdf = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Notes").listFiles()!!
            .first { it.name.matches(Regex("Recibo_Brisaza_\\d{8}_\\d{6}\\.pdf")) }
        // Only page one is read, so all three lines must fit on it.
        val text = PdfTextExtractor(PdfReader(pdf.path)).getTextFromPage(1)
        lines.forEach { assertTrue(text, text.contains(it)) }
    }

    @Test
    fun downloadWithoutViewerOffersStore() {
        val activity = openReceipt()
        shadowOf(activity).clickMenuItem(R.id.action_download)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.message_app_pdf_unavailable),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=com.google.android.apps.pdfviewer", shadowOf(activity).nextStartedActivity.dataString)
    }
}
