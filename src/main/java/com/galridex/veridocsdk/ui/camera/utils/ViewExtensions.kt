package com.galridex.veridocsdk.ui.camera.utils

import android.view.View
import android.view.Window
import android.view.WindowInsets
import androidx.core.view.WindowCompat

/** Lets the content draw behind the system bars; views then pad themselves by the insets. */
fun Window.fitSystemWindows() {
    WindowCompat.setDecorFitsSystemWindows(this, false)
}

/** Calls [action] each time the view receives window insets, and asks for them now. */
fun View.onWindowInsets(action: (View, WindowInsets) -> Unit) {
    setOnApplyWindowInsetsListener { view, insets ->
        action(view, insets)
        insets
    }
    requestApplyInsets()
}
