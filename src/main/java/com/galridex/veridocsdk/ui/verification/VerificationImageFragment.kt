/*
 * Shows the front picture of a document. onCreate reads the two flags written by newInstance.
 * onViewCreated changes the prompt for non-INE documents, observes imageFront and, when hasImage
 * was set, switches the layout to its with-picture form. A Bitmap set on the shared view model
 * reaches this screen whenever imageFront changes while the view exists.
 */
package com.galridex.veridocsdk.ui.verification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galridex.veridocsdk.databinding.FragmentVerificationImageBinding
import com.galridex.veridocsdk.ui.extension.getDp
import com.galridex.veridocsdk.ui.verification.viewmodel.VerificationViewModel
import org.koin.android.viewmodel.ext.android.sharedViewModel

/**
 * The front picture's child screen: shows the view model's imageFront, shared with the host
 * activity.
 */
class VerificationImageFragment : Fragment() {

    private val verificationViewModel: VerificationViewModel by sharedViewModel()
    private var isIne = false
    private var hasImage = false

    /**
     * Valid only from onCreateView on; calling loadImage before that throws because the property
     * is lateinit.
     */
    lateinit var binding: FragmentVerificationImageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isIne = it.getBoolean("param1")
            hasImage = it.getBoolean("param2")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentVerificationImageBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Public so a caller can switch to the with-picture layout later. The picture gets 24 dp above
     * and 8 dp below, which is 48 and 16 px at density 2. The hint is hidden and the check text
     * shown.
     */
    fun loadImage() {
        binding.imageView8.setPadding(0, getDp(24), 0, getDp(8))
        binding.textView25.visibility = View.GONE
        binding.comprobacionText.visibility = View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isIne) binding.textView25.text = "Sube una foto de tu documento"
        // With viewLifecycleOwner, updates stop when the view is destroyed, and a recreated view
        // receives the latest Bitmap again.
        verificationViewModel.imageFront.observe(viewLifecycleOwner) {
            binding.imageView8.setImageBitmap(it)
        }
        if (hasImage) loadImage()
    }

    companion object {

        @JvmStatic
        fun newInstance(isIne: Boolean, hasImage: Boolean) =
            VerificationImageFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("param1", isIne)
                    putBoolean("param2", hasImage)
                }
            }
    }
}
