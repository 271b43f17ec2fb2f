package com.brisaza

import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.brisaza.databinding.ActivityMainBinding
import com.brisaza.remote.staticJsonSupplier.result
import com.brisaza.remote.staticJsonSupplier.staticRepository
import com.galridex.veridocsdk.ui.preference.UserPreferences

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = WebViewClient()
        // The page calls window.Android.messageHandlers("<message>").
        binding.webView.addJavascriptInterface(JavaScriptInterface(this, binding.webView), "Android")
        binding.webView.loadUrl(getString(R.string.site_url))

        // The verification upload reads this base address from the preferences.
        staticRepository().getData {
            when (it) {
                is result.Success -> UserPreferences.setEventId(this, "DocVerificationBaseUrl",
                    it.data.staticJsonSupplier.DocVerification.BaseUrl)
            }
        }
    }
}
