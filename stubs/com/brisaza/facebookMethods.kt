// Stand-in for the Facebook sign-in helper: Facebook sign-in is an outside service that is not
// rebuilt here, so each call only tells the user that it is not available.
package com.brisaza

import androidx.fragment.app.FragmentActivity

class facebookMethods(private val activity: FragmentActivity) {
    fun checkFbLoginStatus() = unavailable()
    fun doFbLogin(a: String, b: String) = unavailable()
    fun doFbRegistration() = unavailable()

    private fun unavailable() = activity.runOnUiThread {
        activity.showMessage("El inicio de sesión con Facebook no está disponible")
    }
}
