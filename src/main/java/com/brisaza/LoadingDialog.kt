package com.brisaza

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class LoadingDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString("title"))
            .setMessage(arguments?.getString("message"))
            .setView(ProgressBar(requireContext()))
            .create()

    companion object {
        private const val TAG = "LoadingDialog"

        fun showLoadingDialog(fragmentManager: FragmentManager, title: String?, message: String?) {
            LoadingDialog().apply { arguments = bundleOf("title" to title, "message" to message) }
                .show(fragmentManager, TAG)
        }

        fun hideLoadingDialog(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? DialogFragment)?.dismissAllowingStateLoss()
        }
    }
}
