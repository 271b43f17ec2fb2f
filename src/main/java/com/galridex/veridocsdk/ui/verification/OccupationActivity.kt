package com.galridex.veridocsdk.ui.verification

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galridex.veridocsdk.R
import com.galridex.veridocsdk.ui.verification.viewmodel.VerificationViewModel
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * Hosts the upload screens of one document in R.id.mFrame. Its view model is the one the
 * fragments share, so the token set here is the one they send.
 */
class OccupationActivity : AppCompatActivity() {
    private val verificationViewModel: VerificationViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_occupation)

        val token = intent.getStringExtra("token").orEmpty()
        verificationViewModel.token = token

        // After a recreation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(
                R.id.mFrame,
                VerificationIdFragment.newInstance(
                    intent.getBooleanExtra("isIne", false),
                    "",
                    intent.getStringExtra("username").orEmpty(),
                    token
                ),
                VerificationIdFragment.TAG
            ).commit()
        }
    }
}
