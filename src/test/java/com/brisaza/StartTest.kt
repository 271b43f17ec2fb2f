package com.brisaza

import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.brisaza.remote.staticJsonSupplier.StaticJsonSupplierClient
import com.brisaza.stub.StubServer
import com.galridex.veridocsdk.ui.preference.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FileProvider keeps each authority's folders for the process; Robolectric gives each test new ones. */
fun resetFileProviders() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Starts MainActivity as Android does, its static config served by the stub server. */
fun startApp(): MainActivity {
    resetFileProviders()
    System.setProperty("brisaza.static.url", StubServer.start())
    // Retrofit is cached in the client's companion: drop it so the address above is used.
    StaticJsonSupplierClient::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.set(null, null)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun bridgeOf(activity: MainActivity) =
    shadowOf(activity.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("Android") as JavaScriptInterface

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startRegistersBridgeLoadsSiteAndPassesVerificationAddress() {
        val activity = startApp()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.web_view))
        assertTrue(webView.getJavascriptInterface("Android") is JavaScriptInterface)
        assertEquals(activity.getString(R.string.site_url), webView.lastLoadedUrl)

        var baseUrl = ""
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            baseUrl = UserPreferences.getEventId(activity, "DocVerificationBaseUrl")
            if (baseUrl.isNotEmpty()) break
            Thread.sleep(50)
        }
        // The config's DocVerification.BaseUrl, which the upload then uses.
        assertEquals(StubServer.start(), baseUrl)
    }
}
