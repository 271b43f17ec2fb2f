/*
 * Adds helpers to FragmentActivity. One shows an alert dialog with the app icon, the app name and
 * a single positive button. The other two pass the activity's supportFragmentManager to
 * LoadingDialog, so showing and hiding the loading dialog go through the same manager.
 */
package com.brisaza

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.showMessage(
    message: String?,
    acceptListener: DialogInterface.OnClickListener? = null,
    dismissListener: DialogInterface.OnDismissListener? = null,
) {
    // A null message shows nothing, so neither listener ever runs. The dismiss listener fires
    // however the dialog closes, including after the positive button is pressed.
    message?.let {
        AlertDialog.Builder(this)
            .setIcon(R.mipmap.ic_launcher_round)
            .setTitle(R.string.app_name)
            .setMessage(it)
            .setPositiveButton("Aceptar", acceptListener)
            .setOnDismissListener(dismissListener)
            .create()
            .show()
    }
}


fun FragmentActivity.showLoadingDialog(title: String? = null, message: String? = null){
    LoadingDialog.showLoadingDialog(
        fragmentManager = supportFragmentManager,
        title = title,
        message = message
    )
}

fun FragmentActivity.hideLoadingDialog() {
    LoadingDialog.hideLoadingDialog(
        fragmentManager = supportFragmentManager
    )
}
