/*
 * Serves as the bridge a WebView page calls into, sending one command string per call to
 * messageHandlers. The command is matched by exact name or by substring, with arguments separated
 * by colons. Some commands start external activities (browser, dialer, mail composer). login: and
 * register: record which flow is active and ask the page, through injected JavaScript, to send a
 * playerId message back. That playerId message is then logged differently depending on the flag
 * set just before, so a login or register call must precede it. Page errors reach onError and are
 * logged.
 */
package com.galridex.veridocsdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class JScriptInterface(private val activity: FragmentActivity, private val webView: WebView) {
    private val context: Context = activity
    /**
     * Written only by the login: and register: branches and read only when a later playerId
     * message arrives.
     */
    private var isLogin: Boolean = false

    @JavascriptInterface
    fun messageHandlers(calledMethod: String) {

        try {
            Log.i("METODO2", "Metodos: $calledMethod")
            // Branches are tested top to bottom and the first match wins, so a string containing
            // several keywords runs only the earliest one.
            when {
                calledMethod == "checkFbLoginStatus" -> {
                }

                calledMethod.contains("playerId") -> {
                    // Splitting "playerId:42" yields ["playerId", "42"], so data[1] is 42. A
                    // string with no colon makes data[1] throw, which the outer catch prints.
                    val data = calledMethod.split(":").toTypedArray()

                    if (isLogin) {
                        Log.d("prueba", "Login and playerID " + data[1])
                    } else {
                        Log.d("prueba", "signup " + data[1])
                    }
                }

                calledMethod.contains("doFbLogin") -> {
                    val data = calledMethod.split(":").toTypedArray()
                }

                calledMethod == "dbFbRegistration" -> {
                }

                calledMethod.contains("login:") -> {
                    Log.d("prueba", "Login")
                    isLogin = true
                    // Runs on the UI thread. The script calls the page's playerCodeToWrapper when
                    // it exists, otherwise it posts a playerId message back itself.
                    webView.post {
                        webView.evaluateJavascript(
                            "if(typeof window.commonINJ !== 'undefined' && typeof window.commonINJ.playerCodeToWrapper === 'function'){window.commonINJ.playerCodeToWrapper();}else{window.webkit.messageHandlers.observe.postMessage(\":playerId:\");}",
                            null
                        )
                    }
                }

                calledMethod.contains("register:") -> {
                    isLogin = false
                    webView.post {
                        webView.evaluateJavascript(
                            "if(typeof window.commonINJ !== 'undefined' && typeof window.commonINJ.playerCodeToWrapper === 'function'){window.commonINJ.playerCodeToWrapper();}else{window.webkit.messageHandlers.observe.postMessage(\"playerId:\");}",
                            null
                        )
                    }
                }

                calledMethod.contains("madeFirstDeposit") -> {
                    val data = calledMethod.split(":").toTypedArray()

                    val bundle = Bundle()
                    // Only the three-part form is used: "madeFirstDeposit:100:EUR" gives value 100
                    // and currency EUR.
                    if (data.size == 3) {
                        val eventValues = HashMap<String, String?>()
                        eventValues["first-deposit-amount"] = data[1]
                        eventValues["first-deposit-currency"] = data[2]
                        bundle.putString("value", data[1])
                        bundle.putString("currency", data[2])
                    } else {
                        HashMap<String, String?>()
                    }

                }

                calledMethod.contains("madeDeposit") -> {
                    val eventValues = HashMap<String?, Any?>()

                    // Produces the current time in UTC in ISO-8601 form with a literal Z suffix,
                    // formatted in the US locale so digits are not localized.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    val date = sdf.format(Date())

                    val data = calledMethod.split(":").toTypedArray()
                    if (data.size == 3) {
                        val bundle = Bundle()
                        bundle.putString("value", data[1])
                        bundle.putString("currency", data[2])
                    }
                }

                calledMethod.contains("launchJumio", false) -> {
                }

                calledMethod.contains("openUrl") -> {
                    val parts = calledMethod.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val url = URLDecoder.decode(parts[1], StandardCharsets.UTF_8.toString())
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // The intent is resolved only by action, data and the browsable category, with
                    // no explicit component or selector.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    activity.startActivity(intent)
                }

                calledMethod.contains("callPhone") -> {
                    val data = calledMethod.split(":").toTypedArray()
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call. "callPhone:5551234" becomes tel:5551234.
                    val callIntent = Intent(Intent.ACTION_DIAL)
                    callIntent.data = Uri.parse("tel:" + data[1])
                    context.startActivity(callIntent)
                }

                calledMethod.contains("sendEmail") -> {
                    //data[1] and data[2] form the subject, data[3] is the recipient
                    val data = calledMethod.split(":").toTypedArray()
                    // For "sendEmail:Re:Help:<recipient>", the subject is "Re:Help", encoded for
                    // the query string. The recipient is taken from data[3] as is.
                    val mailToUrl = "mailto:" + data[3] + "?subject=" +
                            Uri.encode(data[1] + ":" + data[2])
                    val email = Intent(Intent.ACTION_SENDTO)
                    email.data = Uri.parse(mailToUrl)
                    context.startActivity(email)
                }

                calledMethod == "openCrossSellMenu" -> {
                }

                calledMethod.contains("openHtmlWindow") -> {
                    val data = calledMethod.split(":").toTypedArray()
                    // The page sends the URL percent-encoded so that its colons survive the split.
                    val url = URLDecoder.decode(data[1], StandardCharsets.UTF_8.toString())
                    if (url.contains(".gif")) {
                    } else {
                    }
                }

                calledMethod.contains("loginBoxOpened", false) -> {
                }
            }


        } catch (ex: Exception) {
            // Any exception in a branch, such as a missing colon-separated segment, is printed,
            // and the call returns normally to the page.
            ex.printStackTrace()
        }

    }

    // Runs loadUrl on the UI thread.
    private fun executeJS(js: String) {
        webView.post { webView.loadUrl(js) }
    }

    @JavascriptInterface
    fun onError(error: String) {
        // Lets the page report its errors into the app log under a fixed tag.
        Log.e("JScriptInterface", error)
    }

}
