/*
 * Shows a photo whose path arrives in the "uri" argument, then returns a processed copy to the
 * hosting activity. In a lifecycleScope coroutine the photo is compressed, turned upright from its
 * EXIF orientation, scaled to a fixed size and cropped to a fixed band. The crop is written as
 * JPEG into a file that Compressor creates and is shown in the preview. The Next button depends on
 * finalPath, which the coroutine sets only at its end; Back pops the navigation stack.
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
import androidx.core.view.updatePadding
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
import org.apache.commons.io.FilenameUtils

class PreviewFragmentIdentification :
    BaseFragment<FragmentPreviewBinding>(R.layout.fragment_preview) {
    override val binding: FragmentPreviewBinding by lazy {
        FragmentPreviewBinding.inflate(layoutInflater)
    }

    /**
     * Absolute path of the written JPEG, read by the Next button.
     */
    var finalPath = ""


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adjustInsets()
        binding.btnBack.setOnClickListener {
            onBackPressed()
        }

        // The "uri" argument is used as a plain file path, since displayCropImage passes it
        // straight to File(path).
        arguments?.getString("uri")?.let {
            displayCropImage(it)

        }
        binding.nextButton.setOnClickListener {

            // finalPath stays empty until processing has finished; a tap before that returns nothing.
            if (finalPath.isNotEmpty()) resultToActivity(finalPath)
        }
    }


    /**
     * Lets the window draw under the system bars and pads the back button by the stable top inset,
     * so it sits below the status bar.
     */
    private fun adjustInsets() {
        activity?.window?.fitSystemWindows()
        binding.btnBack.onWindowInsets { view, windowInsets ->
            view.updatePadding(top = windowInsets.stableInsetTop)
        }
    }

    /**
     * It is suspending because Compressor.compress suspends; the orientation is then read from the
     * compressed copy's EXIF, not from the original.
     */
    internal suspend fun compressImage(f: File): Bitmap {
        val compressedImageFile = Compressor.compress(requireContext(), f)
        return analyzeOrientation(compressedImageFile)
    }

    /**
     * For example, /dir/scan.jpg with suffix "_a" gives /dir/scan_a.jpg. The new path is returned
     * even when the source file is missing and no rename takes place.
     */
    fun renameFile(file: File, suffix: String): File {
        val extension = FilenameUtils.getExtension(file.absolutePath)
        val parent = file.parentFile
        var newPath = ""
        if (parent.exists()) {
            var fromFile: File = File(parent, file.name)
            var fileName = file.name
            val pos = fileName.lastIndexOf(".")
            // Requiring pos > 0 keeps a name that starts with a dot, such as ".hidden", whole.
            if (pos > 0) {
                fileName = fileName.substring(0, pos)
            }
            // The new name is the base name, then the suffix and the old extension.
            val newFile = File(parent, fileName + suffix + "." + extension)
            if (fromFile.exists()) {
                fromFile.renameTo(newFile)
            }
            newPath = newFile.absolutePath
        }
        return File(newPath)
    }

    /**
     * Only the 90, 180 and 270 EXIF orientations rotate the bitmap; normal, flipped and any other
     * values return it as decoded.
     */
    private fun analyzeOrientation(file: File): Bitmap {
        val options = BitmapFactory.Options()
        var bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
        var ei: ExifInterface? = null
        try {
            ei = ExifInterface(file.absolutePath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val orientation = ei!!.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = TransformationUtils.rotateImage(bitmap, 90)
            ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = TransformationUtils.rotateImage(bitmap, 180)
            ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = TransformationUtils.rotateImage(bitmap, 270)
        }
        return bitmap
    }

    /**
     * Queries the content resolver and reads DISPLAY_NAME from the first row; when the query gives
     * no cursor, the initial value is returned.
     */
    private fun getFileName(fileUri: Uri): String {
        var name = ""

        val returnCursor = requireContext().contentResolver.query(fileUri, null, null, null, null)

        // Read the display name from the first row of the Cursor.
        if (returnCursor != null) {
            val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            returnCursor.moveToFirst()
            name = returnCursor.getString(nameIndex)
            returnCursor.close()
        }

        return name
    }

    /**
     * Works like displayCropImage but scales to 720x1280 and writes the whole scaled image without
     * cropping.
     */
    private fun displayCropImagePassport(path: String) {
        lifecycleScope.launch {
            val originalFile = File(path)
            val originalBitmap = compressImage(originalFile)
            // The size is fixed, so aspect ratio is not kept; filter=false scales without bilinear
            // filtering.
            val resized = Bitmap.createScaledBitmap(originalBitmap, 720, 1280, false)
            val compressed = Compressor.compress(requireContext(), originalFile)
            val stream = FileOutputStream(compressed)
            resized.compress(Bitmap.CompressFormat.JPEG, 90, stream)

            stream.flush()
            stream.close()
            Glide.with(requireContext()).load(resized).into(binding.imagePreview)

            Log.d("CamaraX ", compressed.absolutePath)
            finalPath = compressed.absolutePath



        }
    }

    private fun displayCropImage(path: String) {
        lifecycleScope.launch {
            val originalFile = File(path)
            val originalBitmap = compressImage(originalFile)
            // Scaling to a fixed 1024x1920 lets the crop below use absolute pixel offsets whatever
            // the camera resolution was.
            val resized = Bitmap.createScaledBitmap(originalBitmap, 1024, 1920, false)

            // Worked rectangle: width 1024*0.75=768 and height 1920*0.26=499.2, truncated to 499,
            // so the crop spans x 125 to 892 and y 708 to 1206, inside the 1024x1920 bitmap.
            val crop = Bitmap.createBitmap(
                resized,
                125,
                708,
                (resized.width * 0.75).toInt(),
                (resized.height * 0.26).toInt()
            )

            // Compressor is used here to get an output file; its contents are then overwritten
            // with the cropped JPEG, so finalPath points at the crop.
            val compressed = Compressor.compress(requireContext(), originalFile)
            val stream = FileOutputStream(compressed)
            crop.compress(Bitmap.CompressFormat.JPEG, 90, stream)

            stream.flush()
            stream.close()
            // Glide shows the in-memory crop, not the file just written.
            Glide.with(requireContext()).load(crop).into(binding.imagePreview)

            Log.d("CamaraXCaliente ", compressed.absolutePath)
            // Set after the stream is closed, so Next can only return a fully written file.
            finalPath = compressed.absolutePath


        }
    }

    /**
     * Puts the path in the "Path" extra, sets RESULT_OK and finishes the activity, so whoever
     * started the activity for a result receives the path.
     */
    fun resultToActivity(path: String) {
        val intent = Intent()
        intent.putExtra("Path", path)
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    /**
     * Does nothing when the fragment has no view; otherwise it pops the current destination off
     * the navigation back stack.
     */
    override fun onBackPressed() {
        view?.let {
            Navigation.findNavController(it)
        }?.popBackStack()

    }


}
