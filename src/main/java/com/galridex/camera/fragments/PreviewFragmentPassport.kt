/*
 * Takes the image file path passed in the fragment's "uri" argument and prepares it in a
 * coroutine: it compresses the file, reads the compressed copy's EXIF orientation to rotate it
 * upright, scales it to 720x1280, writes it as a JPEG and shows it in the preview. The written
 * file's path is kept in finalPath. Next hands finalPath back to the host activity as its result
 * and closes it. Back pops the navigation stack.
 */
package com.galridex.camera.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.galridex.veridocsdk.R
import com.galridex.veridocsdk.databinding.FragmentPreviewBinding
import com.galridex.veridocsdk.ui.camera.fragments.BaseFragment
import com.galridex.veridocsdk.ui.camera.utils.fitSystemWindows
import com.galridex.veridocsdk.ui.camera.utils.onWindowInsets
import id.zelory.compressor.Compressor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.launch

class PreviewFragmentPassport : BaseFragment<FragmentPreviewBinding>(R.layout.fragment_preview) {

    /**
     * Inflated lazily from the fragment's own layoutInflater on first access, so the binding used
     * in onViewCreated is the one created here.
     */
    override val binding : FragmentPreviewBinding by lazy{
        FragmentPreviewBinding.inflate(layoutInflater)
    }

    var finalPath = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adjustInsets()

        binding.btnBack.setOnClickListener {
            onBackPressed()
        }

        // The argument is treated as a plain file system path (it is passed to File), not resolved
        // through a content resolver.
        arguments?.getString("uri")?.let {
            displayCropImage(it)
        }

        binding.nextButton.setOnClickListener{
            // finalPath stays empty until processing has finished; a tap before that returns nothing.
            if (finalPath.isNotEmpty()) resultToActivity(finalPath)
        }


    }

    private fun adjustInsets() {
        activity?.window?.fitSystemWindows()
        // Pushes the back button down by the system bar's top inset so it sits below the status
        // bar.
        binding.btnBack.onWindowInsets { v, windowInsets ->
            val insets = windowInsets.getInsets(android.view.WindowInsets.Type.systemBars())
            v.updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = insets.top }
        }
    }

    /**
     * Suspends while Compressor writes a compressed copy, then decodes that copy with its
     * orientation applied.
     */
    suspend fun compressImage(f: File): Bitmap {
        val compressedImage: File =
            Compressor.compress(requireContext(), f)
        //ANALIZO LA ORIENTACION DE LA FOTO
        return analyzeOrientation(compressedImage)
    }

    private fun analyzeOrientation(file: File): Bitmap {
        val bitmapOptions = BitmapFactory.Options()
        val filePath = file.absolutePath
        var imageBitmap = BitmapFactory.decodeFile(filePath, bitmapOptions)
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(filePath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val orientation: Int = exif!!.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        // Only the three pure rotation tags change the bitmap, e.g. ORIENTATION_ROTATE_90 turns it
        // 90 degrees. NORMAL, the default when the tag is absent, and the mirrored tags leave it
        // as decoded.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> imageBitmap =
                TransformationUtils.rotateImage(imageBitmap, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> imageBitmap =
                TransformationUtils.rotateImage(imageBitmap, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> imageBitmap =
                TransformationUtils.rotateImage(imageBitmap, 270)
        }
        return imageBitmap!!
    }

    private fun getFileName(fileUri: Uri): String {
        var name = ""
        // Reads the DISPLAY_NAME column of the first row; if the query returns no cursor the
        // result stays an empty string.
        val returnCursor = requireContext().contentResolver.query(
            fileUri, null, null, null,
            null
        )
        if (returnCursor != null) {
            val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            returnCursor.moveToFirst()
            name = returnCursor.getString(nameIndex)
            returnCursor.close()
        }

        return name
    }

    private fun displayCropImage(path: String){
        lifecycleScope.launch {
            val image : File = File(path)
            val bmp = compressImage(image)
            // Forces exactly 720x1280 whatever the source aspect ratio, so a 3000x4000 photo is
            // stretched vertically. The false flag skips bilinear filtering.
            val img = Bitmap.createScaledBitmap(bmp, 720, 1280, false)
            // Compressor produces a new file here only to get a destination; its contents are then
            // overwritten by the scaled JPEG below.
            val destinationFile = Compressor.compress(requireContext(), image)
            val fos = FileOutputStream(destinationFile)

            img.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.flush()
            fos.close()

            Glide.with(requireContext()).load(img).into(binding.imagePreview)
            Log.d( "CamaraX ", destinationFile.absolutePath)
            // Set last, after the file is flushed and closed, so the Next button only returns a
            // path whose file is fully written.
            finalPath = destinationFile.absolutePath
        }
    }

    /**
     * The caller receives the file path under the extra key "Path" with RESULT_OK, then the host
     * activity finishes.
     */
    fun resultToActivity(path: String){
        val intent = Intent()
        intent.putExtra("Path", path)
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    override fun onBackPressed() {
        view?.let { Navigation.findNavController(it).popBackStack() }
    }

}
