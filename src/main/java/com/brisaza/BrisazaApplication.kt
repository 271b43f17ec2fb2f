package com.brisaza

import android.app.Application
import com.galridex.veridocsdk.ui.verification.viewmodel.VerificationViewModel
import com.urbanairship.UAirship
import org.koin.android.ext.koin.androidContext
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class BrisazaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // No-op on a device; where one process creates several Applications (Robolectric), the
        // previous Koin is closed so this Application's context is the one provided.
        stopKoin()
        startKoin {
            androidContext(this@BrisazaApplication)
            modules(module { viewModel { VerificationViewModel(androidContext()) } })
        }
        UAirship.takeOff(this)
    }
}
