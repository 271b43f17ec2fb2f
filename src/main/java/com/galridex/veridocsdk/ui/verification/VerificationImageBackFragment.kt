/*
 * Shows the back-side image step of verification in a data-bound layout whose "vm" variable is the
 * VerificationViewModel shared with the host activity. newInstance packs the arguments, and
 * onCreate unpacks them into fields. onCreateView creates the binding, and then onViewCreated
 * hides the check text and calls loadImage only when isIne is true.
 */
package com.galridex.veridocsdk.ui.verification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.galridex.veridocsdk.BR
import com.galridex.veridocsdk.R
import com.galridex.veridocsdk.databinding.FragmentVerificationImageBackBinding
import com.galridex.veridocsdk.ui.extension.getDp
import com.galridex.veridocsdk.ui.verification.viewmodel.VerificationViewModel
import org.koin.android.viewmodel.ext.android.sharedViewModel

class VerificationImageBackFragment : Fragment() {

    private val verificationViewModel: VerificationViewModel by sharedViewModel()
    private var param2: String? = null
    private var isIne = false

    /**
     * Set in onCreateView; calling loadImage before then throws an uninitialized-property
     * exception.
     */
    lateinit var binding: FragmentVerificationImageBackBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle key "param1" carries the isIne flag written by newInstance.
            isIne = it.getBoolean("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_verification_image_back, container, false)
        binding.setVariable(BR.vm, verificationViewModel)
        // Lets LiveData-backed expressions in the layout update while the fragment is alive.
        binding.lifecycleOwner = this
        return binding.root
    }

    /**
     * Adds top padding of getDp(24) and bottom padding of getDp(8) to the image, then swaps which
     * of the two texts is shown.
     */
    fun loadImage() {
        binding.imageView8.setPadding(0, getDp(24),0, getDp(8))

        // Hide text
        binding.textView25.visibility = View.GONE

        // Show text
        binding.comprobacionText.visibility = View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden first so that only the isIne path makes it visible.
        binding.comprobacionText.visibility = View.GONE

        if (isIne)
            loadImage()
    }

    companion object {

        /**
         * Stores isIne under "param1" and param2 under "param2", the keys read in onCreate.
         */
        @JvmStatic
        fun newInstance(isIne: Boolean, param2: String) =
                VerificationImageBackFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("param1", isIne)
                        putString("param2", param2)
                    }
                }

        const val TAG = "VerificationImageBackFragment"
    }
}
