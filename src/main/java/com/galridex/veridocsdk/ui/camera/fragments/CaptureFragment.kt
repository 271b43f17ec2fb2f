package com.galridex.veridocsdk.ui.camera.fragments

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.galridex.veridocsdk.R
import com.galridex.veridocsdk.ui.camera.ImageRotator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The capture step: the system camera writes the picture into a file of the app, which is turned
 * upright and handed to the preview. The camera opens on arrival and again from the button.
 */
class CaptureFragment : Fragment(R.layout.fragment_capture) {

    private var photoPath = ""

    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
            if (saved) {
                showPreview(File(photoPath))
            } else {
                requireActivity().setResult(Activity.RESULT_CANCELED)
                requireActivity().finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera app may outlive this screen, so the file's path is kept in the saved state.
        photoPath = savedInstanceState?.getString(PHOTO_PATH) ?: ""
        if (savedInstanceState == null) takePhoto()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.requireViewById<Button>(view, R.id.btnTakePhoto)
            .setOnClickListener { takePhoto() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PHOTO_PATH, photoPath)
    }

    private fun takePhoto() {
        val dir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // A new name for every picture, so an INE's front and back never share a file.
        val file = File.createTempFile("JPEG_", ".jpg", dir)
        photoPath = file.absolutePath
        takePicture.launch(
            FileProvider.getUriForFile(requireContext(), "com.galridex.fileprovider", file)
        )
    }

    private fun showPreview(file: File) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { ImageRotator.prepareAndStoreImageFile(file, file) }
            val isIne = requireActivity().intent.getBooleanExtra("isIne", false)
            NavHostFragment.findNavController(this@CaptureFragment).navigate(
                if (isIne) R.id.previewFragmentIdentification else R.id.previewFragmentPassport,
                bundleOf("uri" to file.absolutePath)
            )
        }
    }

    companion object {
        private const val PHOTO_PATH = "photoPath"
    }
}
