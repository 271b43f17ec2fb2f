/*
 * Sends page messages of the form name:arg:arg to the activity's bridge and to JScriptInterface,
 * and checks the visible effect of each one: scripts evaluated in the WebView, started intents,
 * dialog texts, Airship events, tags and contact, and the message center count. Every send drains
 * the main looper so posted work has run before the assertions. nextStartedActivity consumes the
 * intent it returns, so each started() call sees the next one.
 */
package com.brisaza

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.galridex.veridocsdk.JScriptInterface
import com.galridex.veridocsdk.ui.verification.VerificationActivity
import com.urbanairship.UAirship
import com.urbanairship.messagecenter.MessageCenter
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        activity = startApp()
        webView = activity.findViewById<WebView>(R.id.web_view)!!
    }

    private fun send(message: String) = deliver { bridgeOf(activity).messageHandlers(message) }
    /**
     * Builds a fresh JScriptInterface on the same activity and WebView, so the sdk tests can
     * compare it with the bridge.
     */
    private fun sdk(message: String) = deliver { JScriptInterface(activity, webView).messageHandlers(message) }
    private fun deliver(call: () -> Unit) { call(); shadowOf(Looper.getMainLooper()).idle() }
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity
    private fun js() = shadowOf(webView).lastEvaluatedJavascript
    /**
     * A dialog with no message view still gives an entry, the string "null", because toString on a
     * null value yields it.
     */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(android.R.id.message)?.text.toString() }
    private val airship get() = UAirship.shared()

    /**
     * After a login, the page is asked for the player code and the biometric offer opens. Only the
     * playerId reply sends login_to_account and identifies the contact.
     */
    @Test
    fun loginAsksPlayerCodeOffersBiometricsThenPlayerIdLogsIn() {
        send("login:ana@mail.com:clave1")
        assertTrue(js().contains("playerCodeToWrapper"))
        assertTrue(dialogTexts().last().contains("Biometría"))
        send("playerId:123")
        assertEquals("login_to_account", airship.analytics.events.last().name)
        assertEquals("123", airship.contact.identified)
    }

    @Test
    fun registerThenPlayerIdSignsUp() {
        send("register:")
        assertTrue(js().contains("postMessage(\"playerId:\")"))
        // After register:, the playerId reply sends registered_account instead of
        // login_to_account.
        send("playerId:77")
        assertEquals("registered_account", airship.analytics.events.last().name)
        assertEquals("77", airship.contact.identified)
    }

    @Test
    fun lunchInboxShowsMessageCenter() {
        val before = MessageCenter.shared().shownCount
        send("lunchInbox")
        assertEquals(before + 1, MessageCenter.shared().shownCount)
    }

    @Test
    fun firstDepositTagsAndEvent() {
        // madeFirstDeposit with an amount and a currency adds the FD tag and its own event.
        send("madeFirstDeposit:100:MXN")
        assertEquals(listOf("FD"), airship.channel.tags)
        assertEquals("made_first_deposit", airship.analytics.events.last().name)
    }

    @Test
    fun depositStampsLastDepositTagGroup() {
        send("madeDeposit:50:MXN")
        val (group, tag) = airship.channel.tagGroups.single()
        assertEquals("MD", group)
        // The MD tag value is a UTC timestamp to the second: four-digit year, month and day, T,
        // hours, minutes, seconds and Z.
        assertTrue(tag.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")))
        assertEquals("made_deposit", airship.analytics.events.last().name)
    }

    @Test
    fun verificationOpensScreenAndPageGoesBack() {
        // ShadowWebView keeps no history for loadUrl: put the site and the verification page in it.
        listOf(activity.getString(R.string.site_url), "https://casino.example/verificacion")
            .forEach { shadowOf(webView).pushEntryToHistory(it) }
        // Starts VerificationActivity with the name and token as extras, and sends the WebView
        // back exactly once, here onto the site URL.
        send("doVerificationProcess:juan:tk1")
        val intent = started()!!
        assertEquals(VerificationActivity::class.java.name, intent.component?.className)
        assertEquals("juan", intent.getStringExtra("username"))
        assertEquals("tk1", intent.getStringExtra("token"))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(activity.getString(R.string.site_url), webView.url)
    }

    @Test
    fun callPhoneDialsAndSendEmailMails() {
        send("callPhone:5551234")
        started()!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5551234", it.dataString) }
        // The last field is the address. The fields between are rejoined with ':' into the
        // subject, so Hola:Mundo is encoded as Hola%3AMundo.
        send("sendEmail:Hola:Mundo:ayuda@casino.example")
        started()!!.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:ayuda@casino.example?subject=Hola%3AMundo", it.dataString)
        }
    }

    @Test
    fun callPhoneWithoutNumberIsAbsorbed() {
        // A callPhone with no argument starts nothing and throws nothing.
        send("callPhone")
        assertNull(started())
    }

    @Test
    fun facebookMessagesSayUnavailable() {
        listOf("checkFbLoginStatus", "doFbLogin:a:b", "dbFbRegistration").forEach { send(it) }
        // Each of the three messages shows its own dialog with the same text.
        assertEquals(3, dialogTexts().count { it == "El inicio de sesión con Facebook no está disponible" })
    }

    @Test
    fun sdkOpenUrlOpensBrowser() {
        // The address travels URL-encoded and must arrive decoded in a browsable VIEW intent.
        sdk("openUrl:" + URLEncoder.encode("https://casino.example/ayuda", "UTF-8"))
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://casino.example/ayuda", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun sdkCallPhoneAndSendEmail() {
        sdk("callPhone:5551234")
        assertEquals("tel:5551234", started()!!.dataString)
        sdk("sendEmail:Hola:Mundo:ayuda@casino.example")
        assertEquals("mailto:ayuda@casino.example?subject=Hola%3AMundo", started()!!.dataString)
    }

    @Test
    fun sdkLoginAndRegisterAskPlayerCode() {
        sdk("login:ana@mail.com:clave1")
        // After login JScriptInterface posts ":playerId:" with a leading colon, but after register
        // it posts "playerId:".
        assertTrue(js().contains("postMessage(\":playerId:\")"))
        sdk("register:")
        assertTrue(js().contains("postMessage(\"playerId:\")"))
    }

    @Test
    fun sdkOnErrorIsLoggedNotThrown() {
        // onError is called directly rather than through messageHandlers, and its text must show
        // up in the log.
        JScriptInterface(activity, webView).onError("La página falló")
        assertTrue(ShadowLog.getLogs().any { it.msg == "La página falló" })
    }
}
