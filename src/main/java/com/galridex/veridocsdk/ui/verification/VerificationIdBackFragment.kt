/*
 * Lets the user supply a photo of the back of an ID, from a camera screen or the gallery, and
 * stores it in the shared VerificationViewModel as both a File and a Bitmap. A dialog picks the
 * source. The camera route goes through CameraActivity and resultLauncher. The gallery route uses
 * the system photo picker on API 33+, or, once Dexter grants storage read permission, a pick
 * intent whose result is handled in onActivityResult. Gallery images are resolved to a filesystem
 * path or copied into the cache, compressed into the file field and rotated by their EXIF
 * orientation; each stored result reloads the child VerificationImageBackFragment and switches the
 * buttons to continue and retry.
 */
package com.galridex.veridocsdk.ui.verification

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.galridex.veridocsdk.BR
import com.galridex.veridocsdk.R
import com.galridex.veridocsdk.databinding.FragmentIdUploadBinding
import com.galridex.veridocsdk.ui.camera.CameraActivity
import com.galridex.veridocsdk.ui.camera.ImageRotator
import com.galridex.veridocsdk.ui.extension.showMessage
import com.galridex.veridocsdk.ui.verification.viewmodel.VerificationViewModel
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.apache.commons.io.IOUtils
import org.koin.android.viewmodel.ext.android.sharedViewModel

/**
 * Arguments come in through newInstance. The view model is shared, so an image chosen earlier is
 * still there when this view is recreated.
 */
class VerificationIdBackFragment : Fragment() {

    lateinit var binding: FragmentIdUploadBinding
    /**
     * Holds the compressed gallery image. compressImage writes it and analyzeOrientation reads it,
     * so it must be set before analyzeOrientation runs.
     */
    lateinit var file: File
    private var isIne: Boolean = false
    private var username: String? = null
    private var token: String? = null
    private var imageUri: Uri? = null
    /**
     * Set only by createImageFile and read when a REQUEST_IMAGE_CAPTURE result arrives.
     */
    private lateinit var currentPhotoPath: String
    /**
     * Created in onViewCreated, and every result handler calls loadImage on it, so results must
     * arrive after the view exists.
     */
    lateinit var childFragment: VerificationImageBackFragment

    private val verificationViewModel: VerificationViewModel by sharedViewModel()

    /**
     * Registered in a property initializer because registerForActivityResult must run before the
     * fragment reaches STARTED. CameraActivity returns the saved image path in the "Path" extra;
     * the file and its decoded bitmap go to the view model, and the UI switches to the
     * continue/retry state.
     */
    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getStringExtra("Path").let {
                    val mfile = File(it)
                    verificationViewModel.imageBackFile = mfile
                    // Logs the size in whole kilobytes, e.g. 245760 bytes gives "240 kb".
                    Log.d("Prueba", (mfile.length() / 1024).toString() + " kb")
                    val bmp = BitmapFactory.decodeFile(mfile.absolutePath)
                    verificationViewModel.imageBack.value = bmp
                    childFragment.loadImage()
                    binding.nextButton.text = "Continuar"
                    binding.retryButton.visibility = View.VISIBLE
                }
            }
        }

    private lateinit var pickSingleMediaLauncher: ActivityResultLauncher<Intent>

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isIne = it.getBoolean(PARAM1)
            username = it.getString(PARAM2)
            token = it.getString(PARAM3)
        }
        // Registered in onCreate, which still comes before STARTED, and used for the API 33+ photo
        // picker.
        pickSingleMediaLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uri = result.data?.data
                // The photo picker's Uri has no DATA column, so its content is copied into the cache.
                val file = try {
                    // getRealPathFromUri throws when the query fails or the column is absent, and
                    // any exception falls through to copying the content.
                    val realPath = getRealPathFromUri(requireContext(), uri)
                    File(realPath)
                } catch (e: Exception) {
                    generateFileFromGallery(uri!!)!!
                }
                // Runs in the fragment's lifecycle scope because Compressor.compress is a suspend
                // function.
                lifecycleScope.launch {
                    val compressedImage = compressImage(file, true)
                    childFragment.loadImage()
                    // Sets the height to 75% of the screen width and keeps the aspect ratio with
                    // integer math: a 1080 px wide screen gives height 810, and a 1600x1200 image
                    // then gets width 810*1600/1200 = 1080.
                    var scaledHeight =
                        (Resources.getSystem().displayMetrics.widthPixels * 75 / 100)
                    var scaledWidth = ((scaledHeight * compressedImage.width) / compressedImage.height)
                    var scaledImage: Bitmap =
                        Bitmap.createScaledBitmap(
                            compressedImage,
                            scaledWidth,
                            scaledHeight,
                            false
                        )
                    compressedImage.recycle()
                    verificationViewModel.imageBack.value = scaledImage
                    // The view model gets the compressed copy that compressImage wrote to the file
                    // field, not the picked original.
                    verificationViewModel.imageBackFile = this@VerificationIdBackFragment.file
                    binding.nextButton.text = "Continuar"
                    binding.retryButton.visibility = View.VISIBLE
                }
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_id_upload, container, false
        )
        // Binds the shared view model as the layout's vm variable; the lifecycle owner lets
        // LiveData bindings update the views.
        binding.setVariable(BR.vm, verificationViewModel)
        binding.lifecycleOwner = this
        return binding.root
    }

    @SuppressLint("WrongViewCast")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Marks step 2 of the flow and recolours the two step indicators.
        binding.textView21.text = "Paso 2"
        binding.view1.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.grayWhiteBackground
            )
        )
        binding.view2.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.titleText
            )
        )
        // If an image is already in the view model, for example on return to this screen, the
        // preview and the continue/retry buttons show at once. Otherwise the button asks for a
        // file and retry stays hidden.
        if (verificationViewModel.imageBack.value != null) {
            childFragment = VerificationImageBackFragment.newInstance(true, "")
            childFragmentManager.beginTransaction()
                .replace(R.id.frameLayout, childFragment).commit()
            binding.nextButton.text = "Continuar"
            binding.retryButton.visibility = View.VISIBLE
        } else {
            childFragment = VerificationImageBackFragment.newInstance(false, "")
            childFragmentManager.beginTransaction()
                .replace(R.id.frameLayout, childFragment).commit()
            binding.nextButton.text = "Seleccionar Archivo"
            binding.retryButton.visibility = View.INVISIBLE
        }

        // With no image, the button opens the source dialog. With one, it adds SendIdFragment over
        // the activity's mFrame container under the tag "SendIdFragment"; username!! relies on
        // newInstance having supplied a username.
        binding.nextButton.setOnClickListener {
            if (verificationViewModel.imageBack.value == null) {
                dialogCameraGallery()
            } else {
                activity?.supportFragmentManager?.beginTransaction()?.add(
                    R.id.mFrame,
                    SendIdFragment.newInstance(username!!, "id", false, verificationViewModel.token),
                    "SendIdFragment"
                )?.commit()
            }
        }

        binding.retryButton.setOnClickListener {
            dialogCameraGallery()
        }
    }

    /**
     * The chosen entry is matched by its label, so the strings in items and the comparisons must
     * stay identical. Back and outside touches can't dismiss the dialog; only a choice or the
     * cancel button, which does nothing else, closes it.
     */
    private fun dialogCameraGallery() {
        val items = arrayOf("Cámara", "Galería")
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Agregar Imagen")
        builder.setCancelable(false)
        builder.setItems(items) { dialog, which ->
            if (items[which] == "Cámara") {
                invokeCamera()
            } else if (items[which] == "Galería") {
                invokeGallery()
            }
        }
        builder.setNegativeButton(getString(R.string.dialog_txt_cancel)) { _, _ -> }
        builder.show()
    }

    /**
     * On API 33 and up the photo picker needs no storage permission, so it launches directly.
     * Older versions first ask for READ_EXTERNAL_STORAGE through Dexter and then use ACTION_PICK
     * limited to JPEG and PNG, whose result arrives in onActivityResult under
     * REQUEST_IMAGE_GALLERY.
     */
    private fun invokeGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val intent = Intent(MediaStore.ACTION_PICK_IMAGES)
            intent.type = "image/*"
            pickSingleMediaLauncher.launch(intent)
        } else {
            Dexter.withContext(context)
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        val galleryIntent = Intent(Intent.ACTION_PICK)
                        galleryIntent.type = "image/*"
                        val mimeTypes = arrayOf("image/jpeg", "image/png")
                        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                        startActivityForResult(galleryIntent, REQUEST_IMAGE_GALLERY)
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        activity
                            ?.showMessage(
                                "Necesitas este permiso para poder obtener la foto de tu galería"
                            )
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest, token: PermissionToken
                    ) {
                        // Continuing the request lets the system permission dialog appear again
                        // instead of stopping after an earlier denial.
                        token.continuePermissionRequest()
                    }
                }).check()
        }
    }

    /**
     * Opens CameraActivity only once CAMERA permission is granted; a denial shows a message and
     * leaves the stored image unchanged.
     */
    private fun invokeCamera() {
        Dexter.withContext(context).withPermission(Manifest.permission.CAMERA)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    openCameraActivityForResult()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    //Need this permission to get picture from camera
                    activity
                        ?.showMessage(
                            "Necesitas este permiso para poder obtener la foto desde tu cámara"
                        )
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest, token: PermissionToken
                ) {
                    token.continuePermissionRequest()
                }
            }).check()
    }

    fun openCameraActivityForResult() {
        val intent = Intent(requireContext(), CameraActivity::class.java)
        intent.putExtra("isIne", true)
        resultLauncher.launch(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            lifecycleScope.launch {
                // Rotates the captured file in place according to its orientation, then compresses
                // it as JPEG with Compressor's default constraint at 1280x720 before storing it.
                val imageFile = File(currentPhotoPath)
                ImageRotator.prepareAndStoreImageFile(imageFile, imageFile)
                val compressedImageFile = Compressor.compress(requireContext(), imageFile) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        default(
                            width = 1280,
                            height = 720,
                            format = Bitmap.CompressFormat.JPEG
                        )
                    } else {
                        default(width = 1280, height = 720, format = Bitmap.CompressFormat.JPEG)
                    }
                }
                verificationViewModel.imageBackFile = compressedImageFile
                Log.d("Prueba", (compressedImageFile.length() / 1024).toString() + " kb")
                val bmp = BitmapFactory.decodeFile(compressedImageFile.absolutePath)
                childFragment.loadImage()
                binding.nextButton.text = "Continuar"
                binding.retryButton.visibility = View.VISIBLE
                verificationViewModel.imageBack.value = bmp
            }
        }
        // Uses the same path lookup and cache-copy fallback as the photo picker handler, but
        // stores the bitmap without scaling; imageBackFile becomes the compressed file that
        // compressImage put in the file field.
        if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK) {
            var fileGenerated: File? = null
            val selectedImage: Uri? = data?.data
            try {
                val realPath = getRealPathFromUri(requireContext(), selectedImage)
                fileGenerated = File(realPath)
            } catch (e: Exception) {
                fileGenerated = generateFileFromGallery(selectedImage!!)
            }
            lifecycleScope.launch {
                val compressedImage = compressImage(fileGenerated!!, true)
                childFragment.loadImage()
                verificationViewModel.imageBack.value = compressedImage
                verificationViewModel.imageBackFile = file
                binding.nextButton.text = "Continuar"
                binding.retryButton.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Reads the MediaStore DATA column for the Uri. It throws when the Uri is null, when the query
     * returns no cursor or when the column is absent, and callers catch this and copy the content
     * instead. The finally block closes the cursor on every path.
     */
    fun getRealPathFromUri(context: Context, contentUri: Uri?): String {
        var cursor: Cursor? = null
        try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri!!, proj, null, null, null)
            val columnIndex: Int = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(columnIndex)
        } finally {
            cursor?.close()
        }
    }

    /**
     * Only when isGallery is true does it compress imageFile into the file field with Compressor's
     * defaults. When it is false, imageFile is ignored and whatever file already holds is decoded.
     */
    suspend fun compressImage(imageFile: File, isGallery: Boolean = false): Bitmap {
        if (isGallery) file = Compressor.compress(requireContext(), imageFile)
        return analyzeOrientation()
    }

    /**
     * Returns the provider's DISPLAY_NAME for the Uri, or an empty string when the query yields no
     * cursor.
     */
    private fun getFileName(fileUri: Uri): String {
        var name = ""
        val returnCursor = requireContext().contentResolver.query(fileUri, null, null, null, null)
        if (returnCursor != null) {
            val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            returnCursor.moveToFirst()
            name = returnCursor.getString(nameIndex)
            returnCursor.close()
        }
        return name
    }

    /**
     * Copies the Uri's bytes into the app cache and returns that file, or returns null when no
     * file descriptor is obtained.
     */
    private fun generateFileFromGallery(fileUri: Uri): File? {
        val contentResolver = requireContext().contentResolver
        val pfd = contentResolver.openFileDescriptor(fileUri, "r", null)
        pfd?.use {
            val inputStream = FileInputStream(pfd.fileDescriptor)
            //Creating file in the cache directory
            val cacheDir = requireContext().cacheDir
            // File(...).name keeps only the last path segment, so a display name such as
            // "dir/img.jpg" becomes "img.jpg" inside cacheDir. Empty, "." and ".." names instead
            // get a unique temp file with the prefix gallery_ and the default .tmp suffix.
            val fileName = File(getFileName(fileUri)).name
            val file = if (fileName.isEmpty() || fileName == "." || fileName == "..") {
                File.createTempFile("gallery_", null, cacheDir)
            } else {
                File(cacheDir, fileName)
            }
            // A cached file with the same name is overwritten, and the descriptor closes when the
            // outer use block ends.
            FileOutputStream(file).use { outputStream -> IOUtils.copy(inputStream, outputStream) }
            return file
        }
        return null
    }

    /**
     * Decodes the file field and rotates it by 90, 180 or 270 degrees to match its EXIF
     * orientation. A missing tag counts as normal, and any other value, mirrored ones included,
     * leaves the bitmap as decoded.
     */
    private fun analyzeOrientation(): Bitmap {
        val options = BitmapFactory.Options()
        val path = file.absolutePath
        var bitmap = BitmapFactory.decodeFile(path, options)
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val orientation = exif!!.getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        )

        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                bitmap =
                    TransformationUtils.rotateImage(
                        bitmap, 90
                    )
            }

            ExifInterface.ORIENTATION_ROTATE_180 ->
                bitmap =
                    TransformationUtils.rotateImage(
                        bitmap, 180
                    )

            ExifInterface.ORIENTATION_ROTATE_270 ->
                bitmap =
                    TransformationUtils.rotateImage(
                        bitmap, 270
                    )
        }
        return bitmap
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The photo goes in the app's external Pictures directory, and createTempFile adds a
        // unique part after the timestamp prefix so repeated captures don't collide.
        val storageDir: File = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // Remember the path for the capture result
            currentPhotoPath = absolutePath
        }
    }

    private fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Create the file where the photo should go
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                null
            }

            // Continue only if the File was successfully created
            photoFile?.also {
                // The camera app gets a FileProvider Uri under the authority
                // "com.galridex.fileprovider" as EXTRA_OUTPUT, so it writes the full-size photo
                // into that file rather than returning a thumbnail.
                val photoURI: Uri = FileProvider.getUriForFile(
                    requireContext(), "com.galridex.fileprovider", it
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    companion object {

        const val TAG = "VerificationIdBackFragment"
        /**
         * Argument keys written by newInstance and read in onCreate; PARAM3 is read there as the
         * token.
         */
        private const val PARAM1 = "param1"
        private const val PARAM2 = "param2"
        private const val PARAM3 = "param3"
        /**
         * Request codes that tell the two startActivityForResult results apart in
         * onActivityResult.
         */
        const val REQUEST_IMAGE_CAPTURE = 2
        const val REQUEST_IMAGE_GALLERY = 1

        /**
         * Builds the fragment with isIne and username in its arguments for onCreate to read back.
         */
        @JvmStatic
        fun newInstance(isIne: Boolean, username: String) =
            VerificationIdBackFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(PARAM1, isIne)
                    putString(PARAM2, username)
                }
            }
    }
}
