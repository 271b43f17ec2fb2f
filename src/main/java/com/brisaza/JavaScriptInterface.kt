/*
 * Bridges a web page in the WebView to native Android features. The page calls messageHandlers
 * with one colon-separated string, and a keyword in that string picks the branch: log AppsFlyer,
 * Firebase or Airship events, start an activity or intent, or run script back in the page. After a
 * login the user can choose to store the "user:password" pair for biometric sign-in. The pair is
 * encrypted with a cipher from CryptographyManager that BiometricPrompt unlocks, then saved as
 * Base64 in UserPreferences. When the login box opens, the stored IV rebuilds a decryption cipher,
 * and a successful biometric check fills in and submits the page's login form.
 */
package com.brisaza

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.appsflyer.AppsFlyerLib
import com.galridex.veridocsdk.ui.preference.UserPreferences
import com.galridex.veridocsdk.ui.verification.VerificationActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.urbanairship.UAirship
import com.urbanairship.analytics.CustomEvent
import com.urbanairship.messagecenter.MessageCenter

import io.github.lucasfsc.html2pdf.Html2Pdf

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executor

import org.joda.time.DateTime
import org.json.JSONObject

/**
 * Html2Pdf.OnCompleteConversion is implemented through onSuccess and onFailed further down. Every
 * native call in this class goes through the activity and WebView passed in here.
 */
class JavaScriptInterface(private val activity: FragmentActivity, private val webView: WebView) : Html2Pdf.OnCompleteConversion {
    private val context = activity
    /**
     * The preferences file name comes from a string resource. The biometric data itself is stored
     * through UserPreferences, not through this handle.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE)
    /**
     * The same alias is passed when building both the encryption and the decryption cipher, so
     * stored ciphertext can only be read back under this name.
     */
    private var secretKeyName = "brisaza_key"
    private var fbMethods: facebookMethods? = facebookMethods(activity)
    /**
     * Set to true by a "login:" message and to false by a "register:" message. The "playerId"
     * branch reads it later, so the login or register message has to arrive before the player id
     * does.
     */
    private var isLogin : Boolean = false

    // Crypted vars
    private var biometricCapability = hasBiometricCapability(context)
    private var cryptographyManager = CryptographyManager()
    /**
     * Assigned only inside processData, so it must not be read before one of those calls has run.
     */
    private lateinit var ciphertext: ByteArray
    /**
     * Set by the encrypting processData, or decoded from the stored "BiometricVector" in
     * biometricAuth before decryption.
     */
    private lateinit var initializationVector: ByteArray
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    //Biometric vars
    private var executor: Executor = ContextCompat.getMainExecutor(activity)
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private var biometricManager = BiometricManager.from(activity)

    /**
     * Methods marked this way run on a WebView background thread, not the UI thread. Because of
     * that, every WebView or dialog action below is wrapped in webView.post or runOnUiThread.
     * Branches are tested in order and the first match wins, so a string that contains an earlier
     * keyword is handled by that earlier branch.
     */
    @JavascriptInterface
    fun messageHandlers(calledMethod: String) {
        // Any failure in a branch is printed and swallowed, for example a missing field causing an
        // out-of-range index after split. The page gets no error back.
        try {
            if (calledMethod == "checkFbLoginStatus") {
                fbMethods!!.checkFbLoginStatus()
            } else if (calledMethod.contains("playerId")) {
                // Example: "playerId:12345" splits into ["playerId", "12345"], so the id is
                // dataPlayer[1], "12345".
                val dataPlayer = calledMethod.split(":").toTypedArray()
                // The same player id is reported as a login or as a signup, depending on which of
                // "login:" or "register:" came before.
                if(isLogin){
                    AppsFlyerLib.getInstance().setCustomerUserId(dataPlayer[1])
                    val event = CustomEvent.Builder("login_to_account")
                    UAirship.shared().analytics.addEvent(event.build())
                    val afLoginOptions : MutableMap<String,Any> = HashMap()
                    afLoginOptions["af_customer_user_id"] = dataPlayer[1]
                    AppsFlyerLib.getInstance().logEvent(context,"login",afLoginOptions)
                    Log.d("prueba","Login and playerID"+dataPlayer[1])
                }else{
                    AppsFlyerLib.getInstance().setCustomerUserId(dataPlayer[1])
                    val event = CustomEvent.Builder("registered_account")
                    UAirship.shared().analytics.addEvent(event.build())
                    val afOptions : MutableMap<String,Any> = HashMap()
                    afOptions["af_customer_user_id"] = dataPlayer[1]
                    val gfOptions : Bundle = Bundle()
                    firebaseAnalytics.logEvent("registered_account", gfOptions)
                    AppsFlyerLib.getInstance().logEvent(context,"signup",afOptions)
                    Log.d("prueba","signup "+dataPlayer[1])
                }
                // Runs in both cases, so the Airship contact is identified on login and on signup
                // alike.
                UAirship.shared().contact.identify(dataPlayer[1])
            } else if (calledMethod.contains("doFbLogin")) {
                val loginData = calledMethod.split(":").toTypedArray()
                // The third field is optional and becomes an empty string when absent. Example:
                // "doFbLogin:abc" gives ("abc", "").
                fbMethods!!.doFbLogin(loginData[1], if (loginData.size > 2) loginData[2] else "")
            } else if (calledMethod == "dbFbRegistration") {
                fbMethods!!.doFbRegistration()
            }else if (calledMethod.contains("login:")) {
                // Set before the script below is posted, so the playerId message that the script
                // triggers sees the login state.
                isLogin = true
                //Get Player code
                webView.post {
                    webView.evaluateJavascript(
                        "if(typeof window.commonINJ !== 'undefined' && typeof window.commonINJ.playerCodeToWrapper === 'function'){" +
                                "window.commonINJ.playerCodeToWrapper();}" +
                                "else{window.webkit.messageHandlers.observe.postMessage(\":playerId:\");}", null)
                }
                //Biometric Data
                var biometricUser = ""
                val biometricPassword = calledMethod.substringAfter("login:").substringAfter(':')
                val regex = Regex("(?<=login:)[^:@]+@[^:@]+");
                val result = regex.find(calledMethod, 0)
                if (result != null) {
                    biometricUser = result.value
                }
                // These are compared with the literal text "null", which is what the page sends
                // when a field has no value. An empty user still passes this check.
                if (biometricPassword != "null" && biometricUser != "null") {
                    activity.runOnUiThread {
                        //Check if user has biometric register already
                        if(!UserPreferences.getEventIdBool(activity,"BiometricRegister") || UserPreferences.getEventId(activity,"BiometricName") != biometricUser) {
                            showBiometricRegisterDialog(activity, biometricUser, biometricPassword)
                        }
                    }
                }
            } else if (calledMethod.contains("register:")) {
                // Marks the next playerId message as a signup instead of a login.
                isLogin = false
                webView.post { webView.evaluateJavascript("if(typeof window.commonINJ !== 'undefined' && typeof window.commonINJ.playerCodeToWrapper === 'function'){" +
                        "window.commonINJ.playerCodeToWrapper();}" +
                        "else{window.webkit.messageHandlers.observe.postMessage(\"playerId:\");}", null) }
            } else if (calledMethod == "lunchInbox") {
                MessageCenter.shared().showMessageCenter()
            } else if (calledMethod.contains("madeFirstDeposit")) {
                // Example: "madeFirstDeposit:100:USD" has size 3, so the amount is "100" and the
                // currency is "USD". Any other shape logs the events with no amount.
                val depositData = calledMethod.split(":").toTypedArray()
                val firebaseOptions = Bundle()
                if (depositData.size == 3) {
                    val afOptions: MutableMap<String, Any> = HashMap()
                    afOptions["first-deposit-amount"] = depositData[1]
                    afOptions["first-deposit-currency"] = depositData[2]
                    AppsFlyerLib.getInstance().logEvent(context, "first-deposit", afOptions)
                    firebaseOptions.putString(FirebaseAnalytics.Param.VALUE, depositData[1])
                    firebaseOptions.putString(FirebaseAnalytics.Param.CURRENCY, depositData[2])
                } else {
                    val afOptions: MutableMap<String, Any> = HashMap()
                    AppsFlyerLib.getInstance().logEvent(context, "first-deposit", afOptions)
                }
                firebaseAnalytics.logEvent("MadeFirstDeposit", firebaseOptions)
                // The "FD" channel tag is added on every first-deposit message, whether or not an
                // amount was parsed.
                UAirship.shared().channel.editTags().addTag("FD").apply()
                val event = CustomEvent.Builder("made_first_deposit")
                UAirship.shared().analytics.addEvent(event.build())
            } else if (calledMethod.contains("madeDeposit")) {
                val firebaseOptions = Bundle()
                val afSecondDepositOptions: MutableMap<String, Any> = HashMap()
                AppsFlyerLib.getInstance().logEvent(context, "deposits", afSecondDepositOptions)
                //Update tag Last Deposit
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                UAirship.shared().channel.editTagGroups().addTag("MD",dateFormat.format(Date())).apply()
                //create event in the airship dashboard
                val event = CustomEvent.Builder("made_deposit")
                UAirship.shared().analytics.addEvent(event.build())
                val madeDepositData = calledMethod.split(":").toTypedArray()
                if (madeDepositData.size == 3) {
                    firebaseOptions.putString(FirebaseAnalytics.Param.VALUE, madeDepositData[1])
                    firebaseOptions.putString(FirebaseAnalytics.Param.CURRENCY, madeDepositData[2])
                }
                firebaseAnalytics.logEvent("MadeDeposit", firebaseOptions)
            } else if (calledMethod.contains("doVerificationProcess")) {
                Log.d("Prueba", "Evento Verificacion")
                val verifyData =
                    calledMethod.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val username = verifyData[1]
                val token = verifyData[2]
                val myIntent = Intent(context, VerificationActivity::class.java)
                    myIntent.putExtra("username", username)
                    myIntent.putExtra("token", token)
                context.startActivity(myIntent)
                //Send back in verification handler
                webView.post { webView.goBack() }
            } else if (calledMethod.contains("callPhone")) {
                val phoneData = calledMethod.split(":").toTypedArray()
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:" + phoneData[1])
                context.startActivity(callIntent)
            } else if (calledMethod.contains("sendEmail")) {
                val emailData = calledMethod.split(":").toTypedArray()
                val uriText =
                    "mailto:" + emailData[3] + "?subject=" + Uri.encode(emailData[1] + ":" + emailData[2])
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.data = Uri.parse(uriText)
                context.startActivity(emailIntent)
            } else if (calledMethod == "openCrossSellMenu") {
                // No action
            } else if (calledMethod.contains("openHtmlWindow")) {
                val htmlData = calledMethod.split(":").toTypedArray()
                val decodedValue = URLDecoder.decode(htmlData[1], StandardCharsets.UTF_8.toString())
                // A value containing ".gif" does not open a window; it only shows the loading
                // dialog.
                if (!decodedValue.contains(".gif")) {
                    val myIntent = Intent(context, WebViewActivity::class.java)
                    myIntent.putExtra("url", decodedValue)
                    context.startActivity(myIntent)
                    activity.hideLoadingDialog()
                } else {
                    activity.showLoadingDialog()
                }
            }else if (calledMethod.contains("loginBoxOpened")) {
                //Set client version
                webView.post { webView.evaluateJavascript("javascript: " +
                "window.commonINJ && window.commonINJ.setAppClientVersion && " +
                "window.commonINJ.setAppClientVersion(\"k4Ox1KltzGG8HhVyy9I\")", null) }
                // Each time the login box opens, a biometric sign-in is attempted. It only goes
                // ahead if a strong biometric is available and a stored IV decrypts.
                activity.runOnUiThread { biometricAuth() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun onError() {}
    override fun onSuccess() {}
    override fun onFailed() {}

    /**
     * Only a BIOMETRIC_SUCCESS result from a strong-authenticator check counts as capable. Any
     * other status, such as no hardware or nothing enrolled, gives false.
     */
    private fun hasBiometricCapability(context: Context): Boolean {
        biometricManager = BiometricManager.from(context)
        return when (biometricManager.canAuthenticate(BIOMETRIC_STRONG)) {
            BIOMETRIC_SUCCESS -> true
            else -> false
        }
    }

    /**
     * Offers to store the just-entered credentials for biometric sign-in. Choosing yes starts
     * biometricRegister. Choosing no or dismissing the dialog stores a
     * "BiometricRegisterNegationDate" one minute ahead.
     */
    private fun showBiometricRegisterDialog(context: Context, biometricUser: String, biometricPassword: String) {
        try {
            // Cleared only by "Si". The dismiss listener, which also runs after a button click,
            // then knows whether the user agreed.
            var validateClick = true
            val materialAlertDialogBuilder = MaterialAlertDialogBuilder(context)
            materialAlertDialogBuilder.setTitle("Registro Biométrico")
            materialAlertDialogBuilder.setMessage("¿Te gustaría usar Biometría la próxima vez que ingreses a tu cuenta Casino.example?")
            materialAlertDialogBuilder.setPositiveButton("Si") { _, _ ->
                validateClick = false
                biometricRegister(biometricUser, biometricPassword)
                // Runs right after biometricRegister has shown its prompt, so the stored refusal
                // time is removed before encryption has finished.
                UserPreferences.deleteEventId(context,"BiometricRegisterNegationDate")
            }
            materialAlertDialogBuilder.setNegativeButton("No") { _, _ ->
                //Save Shared Preferences
                UserPreferences.setEventId(context,"BiometricRegisterNegationDate", DateTime.now().plusMinutes(1).toString())
            }

            materialAlertDialogBuilder.setOnDismissListener {
                if(validateClick) {
                    //Save Shared Preferences
                    UserPreferences.setEventId(context,"BiometricRegisterNegationDate", DateTime.now().plusMinutes(1).toString())
                }
            }
            materialAlertDialogBuilder.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun biometricAuth() {
        try {
            // The negative button text lets the user close the prompt and type the password
            // instead.
            promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Inicio sesión")
                .setSubtitle("Accede a tu cuenta de Casino.example")
                .setNegativeButtonText("Usar clave")
                .build()

            biometricPrompt = BiometricPrompt(activity, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        // Calls the one-argument processData, which decrypts the stored
                        // credentials and submits them to the page.
                        processData(result.cryptoObject)
                    }
                })
            if (BiometricManager.from(activity).canAuthenticate(BIOMETRIC_STRONG) == BIOMETRIC_SUCCESS){
                // Reads the IV that was saved at registration. The decryption cipher has to use
                // that same IV together with the key under secretKeyName.
                initializationVector = Base64.decode(UserPreferences.getEventId(activity, "BiometricVector"), Base64.DEFAULT)
                val cipher = cryptographyManager.getInitializedCipherForDecryption(secretKeyName,initializationVector)
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Matches the exception text exactly. When the key is no longer usable,
            // "BiometricRegister" is set to false, so the next login offers registration again.
            if (e.message == "Key permanently invalidated"){
                UserPreferences.setEventIdBool(activity, "BiometricRegister", false)
            }
        }
    }

    private fun biometricRegister(biometricUser: String, biometricPassword: String) {
        try {
            promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Registro de Biométrico")
                .setSubtitle("Casino.example")
                .setNegativeButtonText("Cancelar")
                .build()
            //Biometric prompt
            biometricPrompt = BiometricPrompt(activity, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        // The stored text is "user:password". The decrypting processData splits it
                        // back at the first colon only.
                        processData(result.cryptoObject, "$biometricUser:$biometricPassword")
                        // Saved after the encrypted data, so the next login can tell whether a
                        // different user signed in.
                        UserPreferences.setEventId(activity,"BiometricName",biometricUser)
                    }
                })
            //Biometric authenticate
            if (BiometricManager.from(activity).canAuthenticate(BIOMETRIC_STRONG) == BIOMETRIC_SUCCESS){
                val cipher = cryptographyManager.getInitializedCipherForEncryption(secretKeyName)
                // The prompt unlocks a cipher freshly set up for encryption. Its IV is only known
                // after encryption and is saved by processData.
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Encrypts with the cipher that the prompt unlocked and stores the Base64 ciphertext and IV.
     * Only then does it set "BiometricRegister" to true. If the crypto object or cipher is null,
     * nothing is stored and the flag stays as it was.
     */
    private fun processData(cryptoObject: BiometricPrompt.CryptoObject?,data:String) {
        cryptoObject?.cipher?.let {
            val encryptedData = cryptographyManager.encryptData(data, it)
            ciphertext = encryptedData.ciphertext
            initializationVector = encryptedData.initializationVector
            //Register encode64 crypted data
            val ciphertextString = Base64.encodeToString(ciphertext,Base64.DEFAULT)
            val vectorData = Base64.encodeToString(initializationVector,Base64.DEFAULT)
            UserPreferences.setEventId(activity, "BiometricData",ciphertextString)
            UserPreferences.setEventId(activity, "BiometricVector",vectorData)
            UserPreferences.setEventIdBool(activity, "BiometricRegister", true)
        }
    }

    /**
     * Decrypts the stored "BiometricData" with the unlocked cipher. Decoding or decryption
     * failures fall through to the Toast that asks the user to sign in with the password.
     */
    private fun processData(cryptoObject: BiometricPrompt.CryptoObject?) {
        try {
            ciphertext = Base64.decode(UserPreferences.getEventId(activity, "BiometricData"),Base64.DEFAULT)
           val clearData = cryptoObject?.cipher?.let { cryptographyManager.decryptData(ciphertext, it) }
            val credential = clearData?.split(":", limit = 2) ?: emptyList()
            //insert in fields login and password
            webView.post {
                // JSONObject.quote wraps each value as an escaped JavaScript string literal, so
                // quotes in the password cannot break the injected script. The script fills the
                // user name and password inputs and then clicks the login button.
                webView.evaluateJavascript("jBone('input[name*=\"userName\"]').val(${JSONObject.quote(credential[0])});" +
                        "jBone('input[name*=\"password\"]').val(${JSONObject.quote(credential[1])});" +
                        "jBone('button.fn-login-btn')[0].click();", null)
            }
        } catch (e: Exception) {
            //Call for old auth
            Toast.makeText(activity, "Entra usando clave", Toast.LENGTH_LONG).show()
        }
    }

}
