/*
 * Shows the account verification screen, reads the username, token and upload state from the
 * launching intent, and sends the user to OccupationActivity with extras that depend on the chosen
 * document option. Each image/text pair starts the same flow, and the dialog callbacks linkAccount
 * and newAccount start that activity with the same extras as the passport and identification
 * flows. When the intent marks a document as uploaded, an info icon becomes visible and a tooltip
 * balloon is built and shown. Tapping the icon shows the same balloon again.
 */
package com.galridex.veridocsdk.ui.verification

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galridex.veridocsdk.R
import com.galridex.veridocsdk.databinding.ActivityVerificationBinding
import com.galridex.veridocsdk.ui.common.CustomDialogFragment
import com.galridex.veridocsdk.ui.extension.showDialog
import com.galridex.veridocsdk.ui.verification.viewmodel.VerificationViewModel
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * Implements the dialog click listener so the two dialog buttons arrive as linkAccount and
 * newAccount.
 */
class VerificationActivity : AppCompatActivity(), CustomDialogFragment.OnDialogClickListener {
    private val verificationViewModel: VerificationViewModel by viewModel()
    private lateinit var binding: ActivityVerificationBinding

    private var username: String? = null
    /**
     * Assigned only in createTooltip, which runs only when "uploaded" is true; otherwise
     * imageView16 stays GONE, so its click listener is not reachable before the balloon exists.
     */
    private lateinit var balloon: Balloon
    /**
     * Forwarded unchanged to every OccupationActivity launch.
     */
    private lateinit var token: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVerificationBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        username = intent.getStringExtra("username")
        // Non-null assertion: a launch without a "token" extra throws here, before any listener is
        // set.
        token = intent.getStringExtra("token")!!

        binding.imageView5.setOnClickListener { goIdentification() }
        binding.textView6.setOnClickListener { goIdentification() }

        binding.imageView6.setOnClickListener { goPassport(true) }
        binding.textView7.setOnClickListener { goPassport(true) }

        binding.imageView7.setOnClickListener { goPoa() }
        binding.textView8.setOnClickListener { goPoa() }

        // Cerrar
        binding.closeBtn.setOnClickListener { finish() }

        val uploaded = intent.getBooleanExtra("uploaded", false)

        // Default look is the gray pending state with the info icon hidden, whatever the upload
        // flag says.
        binding.imageView2.setImageDrawable(getDrawable(R.drawable.ic_account_status_gray))
        binding.textView19.setText(R.string.verification_pending)
        binding.imageView16.setVisibility(View.GONE)

        // Example: uploaded=true builds and shows the tooltip and reveals the icon; uploaded=false
        // leaves the icon GONE.
        if (uploaded) {
            val tooltipMessage = getString(R.string.tooltip_pending_message)
            createTooltip(tooltipMessage)
            binding.imageView16.setVisibility(View.VISIBLE)
        }

        binding.imageView16.setOnClickListener {
            balloon.showAlignBottom(it)
        }

    }


    /**
     * Sends isPassport=false and isOther=true and leaves out "isIne", unlike the other launches.
     */
    private fun goPoa() {
        val intent = Intent(this, OccupationActivity::class.java).apply {
            putExtra("username",username)
            putExtra("isPassport",false)
            putExtra("isOther",true)
            putExtra("token", token)
        }
        startActivity(intent)
    }

    private fun goPassport() {
        showDialog(this, this, "Atención", "La verificación con un pasaporte requerirá que también proporcione comprobante de domicilio, este proceso puede demorar hasta 72 horas. Te recomendamos verificar con tu INE. En la mayoría de los casos, no se requerirá comprobante de domicilio y el proceso podría concluir en 5 minutos", "Usar INE", "Usar Pasaporte")
    }

    /**
     * The flag argument is not read; the launch always sends isIne=false.
     */
    private fun goPassport(isBrisaza: Boolean) {
        val intent = Intent(this, OccupationActivity::class.java).apply {
            putExtra("username", username)
            putExtra("isIne", false)
            putExtra("token", token)
        }
        startActivity(intent)
    }

    private fun goIdentification() {
        val intent = Intent(this, OccupationActivity::class.java).apply {
            putExtra("username", username)
            putExtra("isIne", true)
            putExtra("token", token)
        }
        startActivity(intent)
    }

    /**
     * The balloon spans the full width and is 75 high, with its top arrow at 70% of the width. It
     * fades out by itself after 4000 ms and is tied to this activity's lifecycle.
     */
    private fun createTooltip(msg: String) {
        balloon = Balloon.Builder(baseContext)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setWidthRatio(1.0f)
                .setHeight(75)
                .setArrowPosition(0.7f)
                .setCornerRadius(4f)
                .setAlpha(0.9f)
                .setText(msg)
                .setTextColorResource(R.color.grayWhiteBackground)
                .setAutoDismissDuration(4000L)
                .setBackgroundColorResource(R.color.btn_white)
                .setBalloonAnimation(BalloonAnimation.FADE)
                .apply { setLifecycleOwner(this@VerificationActivity) }
                .build()
        // Posted: the balloon only shows on an icon that is attached to the window.
        binding.imageView16.post { balloon.showAlignBottom(binding.imageView16) }
    }

    /**
     * Same extras as the passport flow (isIne=false).
     */
    override fun linkAccount(v: View) {
        val intent = Intent(this, OccupationActivity::class.java).apply {
            putExtra("username", username)
            putExtra("isIne", false)
            putExtra("token", token)
        }
        startActivity(intent)
    }

    /**
     * Same extras as the identification flow (isIne=true).
     */
    override fun newAccount(v: View) {
        val intent = Intent(this, OccupationActivity::class.java).apply {
            putExtra("username", username)
            putExtra("isIne", true)
            putExtra("token", token)
        }
        startActivity(intent)
    }
}
