package com.galridex.veridocsdk.ui.extension

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.galridex.veridocsdk.R
import com.galridex.veridocsdk.ui.common.CustomDialogFragment

/**
 * Shows message under the app's name with an "Aceptar" button; a null message shows nothing. A
 * dialog that is not cancelable closes only through that button.
 */
fun FragmentActivity.showMessage(
    message: String?,
    acceptListener: DialogInterface.OnClickListener? = null,
    dismissListener: DialogInterface.OnDismissListener? = null,
    cancelable: Boolean = true
) {
    message?.let {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(it)
            .setPositiveButton("Aceptar", acceptListener)
            .setOnDismissListener(dismissListener)
            .setCancelable(cancelable)
            .show()
    }
}

/** Converts dp to pixels for this screen's density. */
fun Fragment.getDp(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

/** Shows a CustomDialogFragment whose positive button calls newAccount and negative linkAccount. */
fun showDialog(
    activity: FragmentActivity,
    listener: CustomDialogFragment.OnDialogClickListener,
    title: String,
    message: String,
    positive: String,
    negative: String
) {
    CustomDialogFragment.newInstance(title, message, positive, negative)
        .apply { this.listener = listener }
        .show(activity.supportFragmentManager, CustomDialogFragment.TAG)
}
