// Stand-in for the io.github.lucasfsc html2pdf library, which no registry here serves. It hands the
// markup to OpenPDF's simple HTML parser and writes the PDF at once (the library prints a WebView);
// images, <head>, <style> and <script> are left out.
package io.github.lucasfsc.html2pdf

import android.content.Context
import com.lowagie.text.Document
import com.lowagie.text.html.simpleparser.HTMLWorker
import com.lowagie.text.html.simpleparser.StyleSheet
import com.lowagie.text.pdf.PdfWriter
import java.io.File
import java.io.FileOutputStream
import java.io.StringReader

class Html2Pdf private constructor(private val html: String, private val file: File) {

    interface OnCompleteConversion {
        fun onSuccess()
        fun onFailed()
    }

    fun convertToPdf() {
        val markup = html.replace(Regex("(?is)<(head|style|script)\\b.*?</\\1>|<img\\b[^>]*>"), "")
        val document = Document()
        FileOutputStream(file).use { out ->
            PdfWriter.getInstance(document, out)
            document.open()
            HTMLWorker.parseToList(StringReader(markup), StyleSheet()).forEach { document.add(it) }
            document.close()
        }
    }

    companion object {
        class Builder {
            private var html = ""
            private var file: File? = null

            // OpenPDF needs no Context.
            fun context(context: Context) = this
            fun html(html: String) = apply { this.html = html }
            fun file(file: File) = apply { this.file = file }
            fun build() = Html2Pdf(html, file!!)
        }
    }
}
