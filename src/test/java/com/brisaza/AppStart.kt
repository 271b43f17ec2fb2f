/*
 * Starts the app and, for each message, runs the main looper task by task, then compares snapshots
 * of the WebView script, dialogs, toasts and Airship state with the ones taken before it. Every
 * snapshot is refreshed after printing, so each message reports only its own effects. Started
 * activities are drained rather than compared.
 */
package com.brisaza

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.brisaza.stub.SoftwareKeyStore
import com.urbanairship.UAirship
import com.urbanairship.messagecenter.MessageCenter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start under Robolectric (scripts/start.sh): MainActivity from the launcher, then each
 * message of the system property start.messages (one a line) handed to the bridge as the page
 * would, with what followed it printed. Not one of the tests: the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        SoftwareKeyStore.install()
        val activity = startApp()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        println("Started ${activity.componentName.className}, site ${shadowOf(webView).lastLoadedUrl}")
        // These four snapshots describe the state before the first message.
        var js = shadowOf(webView).lastEvaluatedJavascript
        var dialog: Dialog? = ShadowDialog.getLatestDialog()
        var toasts = ShadowToast.shownToastCount()
        val airship = UAirship.shared()
        var records = airshipRecords(airship)
        // With the property unset, the empty default gives no lines and nothing more is printed;
        // blank lines are skipped.
        for (message in System.getProperty("start.messages", "").lines().filter { it.isNotBlank() }) {
            println("> $message")
            bridgeOf(activity).messageHandlers(message)
            val looper = shadowOf(Looper.getMainLooper())
            // Running one task at a time, instead of idling at once, lets each intermediate page
            // script be printed. Two equal scripts in a row print only once.
            while (!looper.isIdle) {
                looper.runOneTask()
                val now = shadowOf(webView).lastEvaluatedJavascript
                if (now != js) println("  page script: $now").also { js = now }
            }
            // nextStartedActivity removes the intent it returns, so the sequence ends at the first
            // null and each intent prints once.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach {
                println("  started: ${it.component?.className ?: it.action} ${it.dataString ?: ""} " +
                    "${it.extras?.let { e -> e.keySet().associateWith(e::get) } ?: ""}")
            }
            // A dialog prints only when it differs from the last printed one and is still showing,
            // so a dialog opened and closed within one message is not printed.
            ShadowDialog.getLatestDialog()?.takeIf { it !== dialog && it.isShowing }?.let {
                println("  dialog: ${texts(it.window!!.decorView).joinToString(" | ")}")
                dialog = it
            }
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            val now = airshipRecords(airship)
            if (now != records) println("  airship: $now")
            records = now
        }
    }

    /**
     * All tracked Airship state as one string, compared whole, so any change prints the full line.
     */
    private fun airshipRecords(airship: UAirship) = "events=${airship.analytics.events.map { it.name }} " +
        "tags=${airship.channel.tags} tagGroups=${airship.channel.tagGroups} " +
        "contact=${airship.contact.identified} messageCenterShown=${MessageCenter.shared().shownCount}"

    /**
     * Collects visible, non-blank texts depth-first; a hidden group hides all its children.
     */
    private fun texts(view: View): List<CharSequence> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
