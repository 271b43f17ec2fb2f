package com.galridex.veridocsdk.ui.camera.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * A camera screen whose view is the subclass's [binding]. The back key goes to [onBackPressed]
 * while the view exists.
 */
abstract class BaseFragment<B : ViewBinding>(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    abstract val binding: B

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            onBackPressed()
        }
    }

    abstract fun onBackPressed()
}
