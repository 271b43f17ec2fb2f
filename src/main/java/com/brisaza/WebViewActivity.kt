/*
 * Shows an HTML string from the launching intent in a WebView. From the options menu it converts
 * that same HTML to a PDF in app-specific documents storage and offers the file to a viewer app.
 * onCreate stores the markup in the html field, which onOptionsItemSelected later passes to
 * generatePdf. createPdfFile must run before the FileProvider lookup, because it assigns the file
 * field that the URI is built from. Any other menu item closes the activity.
 */
package com.brisaza

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.brisaza.databinding.ActivityWebViewBinding
import io.github.lucasfsc.html2pdf.Html2Pdf
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WebViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWebViewBinding
    private var html: String? = null
    private lateinit var file: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The extra named "url" carries the page's HTML markup, not an address, and it is loaded
        // as data below.
        html = intent.extras?.getString("url", "")
        setSupportActionBar(binding.toolbar2)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webView.settings.allowFileAccess = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.setSupportMultipleWindows(true)
        binding.webView.clearCache(true)
        // A scale of 1, together with overview mode and a wide viewport, lays the page out zoomed
        // out to fit the screen width.
        binding.webView.setInitialScale(1)
        binding.webView.settings.loadWithOverviewMode = true
        binding.webView.settings.useWideViewPort = true
        binding.webView.settings.setSupportZoom(false)
        binding.webView.settings.builtInZoomControls = true
        binding.webView.settings.displayZoomControls = false
        // With a null base URL the page loads as about:blank, so relative links in the markup have
        // nothing to resolve against.
        binding.webView.loadDataWithBaseURL(null,
            html!!, "text/html; charset=utf-8", "UTF-8",null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_web_view, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_download){
            generatePdf(html!!)
        }else{
            // Every item other than download, including the up arrow, finishes the activity. True
            // is returned either way, marking the item as handled.
            super.onOptionsItemSelected(item)
            finish()
        }
        return true
    }

    private fun generatePdf(html: String){
        // Pages containing GIFs are not converted
        if (!html.contains(".gif")) {
            // createPdfFile() runs first and sets this.file, which the provider URI below
            // depends on.
            Html2Pdf.Companion.Builder()
                .context(this)
                .html(html)
                .file(createPdfFile())
                .build()
                .convertToPdf()

            // The authority is the package name plus ".provider". It must match a FileProvider
            // declared for this app whose paths cover the Notes directory.
            val uri = FileProvider.getUriForFile(
                this, packageName + ".provider",
                file
            )

            val intent: Intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)


            // If no installed app handles PDFs, a dialog appears whose accept button opens the
            // store page for a PDF viewer. If no store app exists, the exception is caught and
            // only logged.
            if (intent.resolveActivity(packageManager) != null){
                startActivity(Intent.createChooser(intent, "Abrir con"))
            }else{
                showMessage(
                    getString(R.string.message_app_pdf_unavailable),
                    DialogInterface.OnClickListener{ dialog, which ->
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.apps.pdfviewer")))
                        }catch (e: ActivityNotFoundException){
                            e.printStackTrace()
                        }
                    }, null
                )
            }
        }
    }

    @Throws(IOException::class)
    private fun createPdfFile(): File {
        // Create the PDF file name
        val storageDir =  File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Notes")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        // Names have one-second resolution, so two exports in the same second get the same name,
        // and the later one overwrites the earlier.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(storageDir, "Recibo_Brisaza_$timeStamp.pdf")

        // Opening the stream creates the file or truncates an existing one, so the createNewFile
        // call afterwards finds it already present.
        val fos = FileOutputStream(file)
        file.createNewFile()
        fos.flush()
        fos.close()
        // Stored for generatePdf, which builds its URI from this field rather than from the
        // returned value.
        this.file = file

        return file
    }
}
