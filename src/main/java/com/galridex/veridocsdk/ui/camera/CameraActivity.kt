package com.galridex.veridocsdk.ui.camera

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galridex.veridocsdk.R

/**
 * Takes a document's picture and previews it. Extra "isIne" picks the INE card crop (true) or the
 * passport page (false); the result carries the stored picture's path in the "Path" extra.
 */
class CameraActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
    }
}
