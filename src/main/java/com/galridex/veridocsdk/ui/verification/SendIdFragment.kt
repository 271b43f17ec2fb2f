/*
 * Fragment that uploads the user's pictures through the shared verification view model and then
 * hands control back to VerificationActivity. onCreate reads the user, method, passport flag and
 * token from the arguments bundle built by newInstance. onViewCreated starts the upload and
 * observes the view model's boolean result. On success it shows a sent message, waits three
 * seconds, then starts VerificationActivity with FLAG_ACTIVITY_CLEAR_TOP and extras chosen from
 * method and isPassport, and finishes the host activity. On failure it shows an error message
 * whose callback starts the same activity with uploaded set to false.
 */
package com.galridex.veridocsdk.ui.verification

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.galridex.veridocsdk.R
import com.galridex.veridocsdk.databinding.ActivityVerificationSuccessBinding
import com.galridex.veridocsdk.ui.extension.showMessage
import com.galridex.veridocsdk.ui.verification.viewmodel.VerificationViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.viewmodel.ext.android.sharedViewModel

/**
 * The `SendIdFragment` class represents a fragment in the VeriDoc SDK for sending the user's
 * identification information for verification purposes.
 */
class SendIdFragment : Fragment() {
    /**
     * Scoped to the host activity, so the token and messageLiveData read here come from the
     * instance the activity shares.
     */
    private val verificationViewModel: VerificationViewModel by sharedViewModel()
    lateinit var binding: ActivityVerificationSuccessBinding
    var isPassport = false
    var user = ""
    var method = "id"
    private var token: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Each !! throws if its key is missing, so the fragment needs newInstance arguments.
            // If arguments is null, the field defaults are kept.
            user = it.getString("param1")!!
            method = it.getString("param2")!!
            isPassport = it.getBoolean("isPassport")
            token = it.getString("token")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_verification_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = ActivityVerificationSuccessBinding.bind(view)
        // The upload is requested every time the view is created. If messageLiveData already holds
        // a value, the new observer receives it at once.
        verificationViewModel.sendPictures(user, method, token)
        verificationViewModel.messageLiveData.observe(viewLifecycleOwner) {
            if (it) {
                // This uses the fragment's lifecycleScope, so the three-second delay is cancelled
                // if the fragment is destroyed.
                lifecycleScope.launch {
                    binding.loading.visibility = View.GONE
                    binding.textView31.text = "Enviado exitosamente"
                    delay(3000L)
                    // With method "other" and isPassport false, the intent carries only the
                    // username, token and uploaded extras. With "other" and isPassport true, the
                    // else branch below adds isOccupation.
                    if (method == "other" && !isPassport) {
                        val intent = Intent(requireContext(), VerificationActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("username", user)
                        // The token comes from the view model, not from the token argument.
                        intent.putExtra("token", verificationViewModel.token)
                        intent.putExtra("uploaded", true)
                        startActivity(intent)
                        activity?.finish()
                    } else {
                        val intent = Intent(requireContext(), VerificationActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        // For example, "ine" sets isIne and isOccupation, and "passport" sets
                        // isOther. Any other method, including the default "id", sets
                        // isOccupation.
                        when (method) {
                            "ine" -> {
                                intent.putExtra("isIne", true)
                                intent.putExtra("isOccupation", true)
                            }
                            "passport" -> {
                                intent.putExtra("isOther", true)
                            }
                            else -> {
                                intent.putExtra("isOccupation", true)
                            }
                        }
                        intent.putExtra("username", user)
                        intent.putExtra("token", verificationViewModel.token)
                        intent.putExtra("uploaded", true)
                        startActivity(intent)
                        activity?.finish()
                    }
                }
            } else {
                // If the fragment is detached, activity is null and no message is shown.
                activity?.apply {
                    showMessage("Ocurrió un error en tu solicitud por favor intenta de nuevo",
                        { _, _ ->
                            val intent = Intent(requireContext(), VerificationActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            // Inside apply, this refers to the activity, so the label is needed to
                            // reach the fragment's user and startActivity.
                            intent.putExtra("username", this@SendIdFragment.user)
                            intent.putExtra("token", verificationViewModel.token)
                            intent.putExtra("uploaded", false)
                            this@SendIdFragment.startActivity(intent)
                            activity?.finish()
                        }, null, false)
                }
            }
        }
    }

    companion object {
        const val TAG = "SendIdFragment"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param user The user name.
         * @param method The verification method.
         * @param isPassport Whether the document is a passport.
         * @param token The session token.
         * @return A new instance of fragment SendIdFragment.
         */
        @JvmStatic
        fun newInstance(
            user: String,
            method: String,
            isPassport: Boolean = false,
            token: String
        ) =
            SendIdFragment().apply {
                // These keys must match the ones onCreate reads.
                arguments = Bundle().apply {
                    putString("param1", user)
                    putString("param2", method)
                    putBoolean("isPassport", isPassport)
                    putString("token", token)
                }
            }
    }
}
