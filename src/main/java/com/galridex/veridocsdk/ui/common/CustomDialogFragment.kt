/*
 * Builds an AlertDialog from four strings that newInstance stores in the arguments. onCreateDialog
 * reads them back through requireArguments, so a fragment created with the bare constructor throws
 * when its dialog is made. The listener is held only in a field and not in the arguments, so a
 * fragment the system recreates starts with a null listener, and its buttons then only close the
 * dialog.
 */
package com.galridex.veridocsdk.ui.common

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Two-choice dialog: the positive button calls newAccount and the negative one linkAccount, each
 * with the button that was pressed.
 */
class CustomDialogFragment : DialogFragment() {

    interface OnDialogClickListener {
        fun linkAccount(v: View)
        fun newAccount(v: View)
    }

    /**
     * Set by the caller after newInstance. While it is null, a press calls nothing.
     */
    var listener: OnDialogClickListener? = null

    /**
     * Casting to AlertDialog is sound because each button callback receives the dialog built here.
     * getButton(which) turns the pressed index into its Button view for the listener.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("title"))
            .setMessage(args.getString("message"))
            .setPositiveButton(args.getString("positive")) { dialog, which ->
                listener?.newAccount((dialog as AlertDialog).getButton(which))
            }
            .setNegativeButton(args.getString("negative")) { dialog, which ->
                listener?.linkAccount((dialog as AlertDialog).getButton(which))
            }
            .create()
    }

    companion object {
        const val TAG = "CustomDialogFragment"

        @JvmStatic
        fun newInstance(title: String, message: String, positive: String, negative: String) =
            CustomDialogFragment().apply {
                // These keys must match the ones onCreateDialog reads.
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("message", message)
                    putString("positive", positive)
                    putString("negative", negative)
                }
            }
    }
}
