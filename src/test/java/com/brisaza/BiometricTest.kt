/*
 * Checks the biometric offer that follows a login message from the page. Accepting it with a
 * recognised finger stores the user's name and a registered flag in UserPreferences, a later
 * loginBoxOpened fills both credentials into the page, and the same user is not asked again.
 * Declining stores a negation date. An unrecognised finger stores nothing new and keeps an earlier
 * registration, so the next login asks again.
 */
package com.brisaza

import android.content.DialogInterface
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brisaza.stub.FingerprintSensor
import com.brisaza.stub.SoftwareKeyStore
import com.galridex.veridocsdk.ui.preference.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // The key store is installed before startApp, and the finger is recognised by default;
        // tests that need a failure set the flag to false before answering.
        SoftwareKeyStore.install()
        FingerprintSensor.recognizes = true
        activity = startApp()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Draining the main looper after each message makes sure the dialogs and scripts it posts
     * exist before the assertions.
     */
    private fun send(message: String) { bridgeOf(activity).messageHandlers(message); idle() }
    /**
     * Throws ClassCastException if the newest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun answer(button: Int) { dialog().getButton(button).performClick(); idle() }
    private fun dialogsShown() = ShadowDialog.getShownDialogs().size
    private fun registered() = UserPreferences.getEventIdBool(activity, "BiometricRegister")

    @Test
    fun loginRegistersTheCredentialsThatLoginBoxOpenedFillsIn() {
        // The name contains '+', '-' and '.', and the test requires it to be stored unchanged.
        send("login:ana-maria+1@mail-box.com:secret")
        assertEquals("Registro Biométrico", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(registered())
        assertEquals("ana-maria+1@mail-box.com", UserPreferences.getEventId(activity, "BiometricName"))

        send("loginBoxOpened")
        val script = shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastEvaluatedJavascript
        assertTrue(script, script.contains("val(\"ana-maria+1@mail-box.com\")") && script.contains("val(\"secret\")"))

        // An equal dialog count after a second login shows that the registered user gets no new
        // offer.
        val shown = dialogsShown()
        send("login:ana-maria+1@mail-box.com:secret")
        assertEquals(shown, dialogsShown())
    }

    @Test
    fun loginBoxOpenedWithNothingStoredOnlySetsClientVersion() {
        send("loginBoxOpened")
        val script = shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastEvaluatedJavascript
        // The client-version script is the last one: no credentials are filled in, and no toast shows.
        assertTrue(script.contains("setAppClientVersion(\"k4Ox1KltzGG8HhVyy9I\")"))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun declinedRegistrationStoresTheNegationDate() {
        send("login:user@mail.com:secret")
        answer(DialogInterface.BUTTON_NEGATIVE)
        // Only non-emptiness is checked, because getEventId returns an empty string for a missing
        // key.
        assertNotEquals("", UserPreferences.getEventId(activity, "BiometricRegisterNegationDate"))
        assertFalse(registered())
    }

    @Test
    fun unrecognisedFingerRegistersNothingAndTheOfferComesBack() {
        FingerprintSensor.recognizes = false
        send("login:user@mail.com:secret")
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(registered())
        val shown = dialogsShown()
        send("login:user@mail.com:secret")
        // shown + 1 means exactly one new dialog, the offer again.
        assertEquals(shown + 1, dialogsShown())
    }

    @Test
    fun unrecognisedFingerOfASecondUserKeepsTheFirstRegistrationAndTheOfferComesBack() {
        send("login:ana@mail.com:first")
        answer(DialogInterface.BUTTON_POSITIVE)
        FingerprintSensor.recognizes = false
        send("login:user@mail.com:secret")
        answer(DialogInterface.BUTTON_POSITIVE)
        // The failed registration of the second user leaves the first user's name stored.
        assertEquals("ana@mail.com", UserPreferences.getEventId(activity, "BiometricName"))
        val shown = dialogsShown()
        send("login:user@mail.com:secret")
        assertEquals(shown + 1, dialogsShown())
    }
}
