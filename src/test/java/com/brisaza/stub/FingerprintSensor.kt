// Stand-in for the fingerprint sensor behind android.hardware.biometrics.BiometricPrompt, which Robolectric
// lacks (its own ShadowBiometricPrompt answers success without the CryptoObject). It is a Robolectric shadow,
// so it lives with the tests: a run registers it with @Config(shadows = [FingerprintSensor::class]) or
// `shadows=com.brisaza.stub.FingerprintSensor` in robolectric.properties. Every prompt reads the finger at
// once: a recognised one (set by the run) gives the callback the CryptoObject that was passed in; any other
// fails the try and then locks the prompt out, which ends it.
package com.brisaza.stub

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BiometricPrompt::class)
class FingerprintSensor {
    companion object {
        @JvmStatic
        var recognizes = true
    }

    @Implementation
    protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor,
                               callback: BiometricPrompt.AuthenticationCallback) {
        val recognized = recognizes
        executor.execute {
            if (recognized) {
                callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
            } else {
                callback.onAuthenticationFailed()
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Demasiados intentos")
            }
        }
    }
}
