/*
 * Lets the user supply the front image of an identity document, taken with the in-app camera or
 * picked from the gallery, and stores it as both a bitmap and a file in a view model shared with
 * the activity. onCreate reads the arguments and registers the photo-picker launcher.
 * onViewCreated installs a child image fragment and wires two buttons whose labels depend on
 * whether imageFront already holds a bitmap. Results arrive through the picker launcher, the
 * camera launcher or the legacy onActivityResult, and each writes imageFront and the front file,
 * calls childFragment.loadImage() and switches the buttons to "Continuar". Gallery images are
 * resolved to a File, compressed and rotated by their EXIF tag before display.
 */
package com.galridex.veridocsdk.ui.verification

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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
import android.content.res.Resources
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.galridex.veridocsdk.BR
import com.galridex.veridocsdk.R
import com.galridex.veridocsdk.databinding.FragmentIdUploadBinding
import com.galridex.veridocsdk.ui.camera.CameraActivity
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
 * The shared view model outlives this fragment's view, so a chosen image survives view recreation
 * and decides which button state is restored.
 */
class VerificationIdFragment : Fragment() {
    lateinit var binding: FragmentIdUploadBinding
    /**
     * Holds the compressed gallery image: compressImage writes it, then analyzeOrientation and
     * both gallery result paths read it.
     */
    lateinit var file: File
    private var param2: String? = null
    /**
     * Read from "param1"; false selects the passport layout and the route to SendIdFragment
     * instead of the back-side screen.
     */
    private var isIne: Boolean = false
    private var username: String? = null
    private var token: String? = null
    /**
     * Assigned in onViewCreated; every result callback calls loadImage on it, so results must not
     * arrive before the view exists.
     */
    lateinit var childFragment: VerificationImageFragment
    private val verificationViewModel: VerificationViewModel by sharedViewModel()
    /**
     * Set by createImageFile and read by the REQUEST_IMAGE_CAPTURE branch of onActivityResult to
     * find the captured photo.
     */
    private lateinit var currentPhotoPath: String
    private lateinit var pickSingleMediaLauncher: ActivityResultLauncher<Intent>
    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isIne = it.getBoolean("param1")
            param2 = it.getString("param2")
            username = it.getString("param3")
            token = it.getString("param4")
        }
        // Registered in onCreate because fragments must register result callbacks before they
        // reach the created state.
        pickSingleMediaLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val uri = data?.data
                val context = requireContext()
                // The photo picker's Uri has no DATA column, so its content is copied into the cache.
                val file= try {
                    // getRealPathFromUri throws when the Uri has no DATA column, the cursor is
                    // null or the row is missing, and any of these falls through to the cache
                    // copy.
                    val path= getRealPathFromUri(context, uri)
                    File(path)
                } catch (e: Exception) {
                    generateFileFromGallery(uri!!)!!
                }
                lifecycleScope.launch {
                    var bitmap= compressImage(file, true)
                    val displayMetrics = Resources.getSystem().displayMetrics
                    // The target height is 75% of the screen width, and the width keeps the aspect
                    // ratio: on a 1080 px wide screen a 1280x720 bitmap gives height 810 and width
                    // 810*1280/720 = 1440. Multiplying before dividing keeps integer precision.
                    val scaleHeight = displayMetrics.widthPixels * 75 / 100
                    val scaleWidth = scaleHeight * bitmap.width / bitmap.height
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth,
                        scaleHeight, false)
                    bitmap.recycle()
                    bitmap= scaledBitmap
                    childFragment.loadImage()
                    verificationViewModel.imageFront.value = bitmap
                    // The qualified name reaches the field that compressImage just replaced, not
                    // the local uncompressed file declared above.
                    verificationViewModel.setImageFrontFile(this@VerificationIdFragment.file)
                    binding.nextButton.text = "Continuar"
                    binding.retryButton.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        binding =DataBindingUtil.inflate(
            inflater, R.layout.fragment_id_upload, container, false)

        binding.setVariable(
            BR.vm,
            verificationViewModel
        )
        // Without a lifecycle owner the binding would not observe LiveData in the view model, and
        // bound views would not update.
        binding.lifecycleOwner = this

        return binding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //añadir layout por defecto
        if(!isIne){
            binding.view2.visibility=View.GONE
            binding.textView21.visibility= View.INVISIBLE
            binding.textView22.text = "Enviar pasaporte"
        }
        // A bitmap already in the shared view model means the user is returning to this screen, so
        // the filled-in state is restored and the child fragment is created with true.
        if(verificationViewModel.imageFront.value!=null){
            childFragment= VerificationImageFragment.newInstance(isIne,true)
            childFragmentManager.beginTransaction().replace(R.id.frameLayout,childFragment).commit()
            binding.nextButton.text = "Continuar"
            binding.retryButton.visibility = View.VISIBLE
        }
        else{
            childFragment= VerificationImageFragment.newInstance(isIne,false)
            childFragmentManager.beginTransaction().replace(R.id.frameLayout,childFragment).commit()
            binding.nextButton.text = "Seleccionar Archivo"
            binding.retryButton.visibility = View.INVISIBLE

        }
        binding.nextButton.setOnClickListener {
            // The same button first opens the source chooser and, once an image exists, advances
            // the flow.
            if(verificationViewModel.imageFront.value==null){
                //abrir galeria o camara
                dialogCameraGallery()
            }
            else{
                // An INE has a back side, so the back-side screen replaces this one on the back
                // stack, letting Back return here.
                if (isIne) {
                    //PASAR A TOMAR FOTO DEL LADO B
                    activity?.supportFragmentManager?.beginTransaction()?.replace(
                        R.id.mFrame,
                        VerificationIdBackFragment.newInstance(
                            false,
                            username!!
                        ),
                        "VerificationIdBackFragment"
                    )?.addToBackStack("VerificationIdBackFragment")?.commit()
                } else {
                    // The passport path pops the current back-stack entry at once and then adds
                    // SendIdFragment without a back-stack entry, passing "passport" as the
                    // document type.
                    activity?.supportFragmentManager?.popBackStackImmediate()
                    activity?.supportFragmentManager?.beginTransaction()?.add(R.id.mFrame, SendIdFragment.newInstance(username!!, "passport", true, token!!), "SendIdFragment")?.commit()
                }
            }
        }
        binding.retryButton.setOnClickListener{
            dialogCameraGallery()
        }

    }

    private fun dialogCameraGallery() {
        // Items are matched by their label text in the click handler below, so changing a label
        // requires changing the comparison with it.
        val charSequence = arrayOf<CharSequence>("Cámara", "Galería")
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Agregar Imagen")
        builder.setCancelable(false)
        builder.setItems(charSequence) { dialog, i ->
            if (charSequence[i] == "Cámara") {
                invokeCamera()
            } else if (charSequence[i] == "Galería") {
                invokeGallery()
            }
        }
        // The empty listener only lets the button close the dialog; setCancelable(false) means
        // this is the one way out without choosing.
        builder.setNegativeButton(
            getString(R.string.dialog_txt_cancel),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                }

            })
        builder.show()
    }

    private fun invokeGallery() {
        // From API 33 the system photo picker needs no storage permission, and its result goes to
        // pickSingleMediaLauncher. Older versions ask for READ_EXTERNAL_STORAGE and use the legacy
        // request code that onActivityResult handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val intent = Intent(MediaStore.ACTION_PICK_IMAGES)
            intent.type = "image/*"
            pickSingleMediaLauncher.launch(intent)
        }else {
            Dexter.withContext(context).withPermission(Manifest.permission.READ_EXTERNAL_STORAGE).withListener(object : PermissionListener {
                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    activity?.showMessage("Necesitas este permiso para poder obtener la foto de tu galería")
                }

                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.type = "image/*"
                    val mimeTypes = arrayOf("image/jpeg", "image/png")
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    startActivityForResult(intent, REQUEST_IMAGE_GALLERY)

                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken
                ) {
                    // The request goes ahead without showing an explanation first.
                    token.continuePermissionRequest()
                }

            }).check()
        }
    }

    /**
     * Once camera permission is granted, CameraActivity is opened, and its result is delivered to
     * resultLauncher, not to onActivityResult.
     */
    private fun invokeCamera() {
        Dexter.withContext(context).withPermission(Manifest.permission.CAMERA)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    openCameraActivityForResult()

                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    activity?.showMessage("Necesitas este permiso para poder obtener la foto desde tu cámara")
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken
                ) {
                    token.continuePermissionRequest()
                }
            }).check()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the two legacy request codes with RESULT_OK are handled; a cancelled or unknown
        // result does nothing.
        when {
            requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK -> {
                lifecycleScope.launch {
                    val photoFile = File(currentPhotoPath)
                    // Compressor rescales the capture to fit 1280x720 as JPEG, and only this
                    // compressed copy is stored as the front file.
                    val compressedImageFile = Compressor.compress(requireContext(), photoFile) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            default(1280,
                                720,
                                Bitmap.CompressFormat.JPEG)
                        } else {
                            default(1280,
                                720,
                                Bitmap.CompressFormat.JPEG)
                        }
                    }
                    verificationViewModel.setImageFrontFile(compressedImageFile)
                    Log.d("Prueba", "${compressedImageFile.length() / 1024} kb")
                }
                // This runs without waiting for the coroutine, so the preview is decoded from the
                // full-size capture and may appear before the compressed file is stored.
                val bitmap = BitmapFactory.decodeFile(currentPhotoPath)
                childFragment.loadImage()
                binding.nextButton.text = "Continuar"
                binding.retryButton.visibility = View.VISIBLE
                verificationViewModel.imageFront.value = bitmap
            }

            requestCode == REQUEST_IMAGE_GALLERY && resultCode == Activity.RESULT_OK -> {
                val uri = data?.data
                var fileGenerated: File? = null
                // Same path-or-copy fallback as the photo-picker callback, but here the bitmap is
                // not rescaled to the screen.
                try {
                    val context = requireContext()
                    val path= getRealPathFromUri(context, uri)
                    fileGenerated= File(path)
                } catch (e: Exception) {
                    fileGenerated= generateFileFromGallery(uri!!)
                }
                lifecycleScope.launch {
                    val bitmap = fileGenerated?.let { compressImage(it, true) }!!
                    childFragment.loadImage()
                    verificationViewModel.imageFront.value = bitmap
                    // compressImage has just replaced the field with the compressed gallery file,
                    // and that field is what gets stored.
                    verificationViewModel.setImageFrontFile(file)
                    binding.nextButton.text = "Continuar"
                    binding.retryButton.visibility = View.VISIBLE
                }
            }

        }
    }

    /**
     * Asks the content resolver for the MediaStore DATA column, a filesystem path.
     * getColumnIndexOrThrow throws IllegalArgumentException when the provider lacks that column,
     * and callers catch that to switch to copying. The finally block closes the cursor whether a
     * path is returned or an exception escapes.
     */
    fun getRealPathFromUri(context: Context, contentUri: Uri?): String {
        var cursor: Cursor? = null
        try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri!!, proj, null, null, null)
            val columnIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(columnIndex)
        } finally {
            cursor?.close()
        }
    }

    /**
     * Reads OpenableColumns.DISPLAY_NAME from the first row. When the query returns null the name
     * stays as initialised.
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

    private fun getPhotoFile(fileName: String): File {
        val storageDirectory = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile appends random digits to fileName and needs it to be at least three
        // characters long, otherwise it throws IllegalArgumentException.
        return File.createTempFile(fileName, ".jpg", storageDirectory)
    }

    /**
     * Decodes the field file and applies its EXIF rotation. Only 90, 180 and 270 are corrected;
     * normal, undefined and mirrored orientations return the bitmap as decoded.
     */
    private fun analyzeOrientation(): Bitmap {
        val options = BitmapFactory.Options()
        var bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
        var ei: ExifInterface? = null
        try {
            ei = ExifInterface(file.absolutePath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val orientation = ei!!.getAttributeInt(ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 ->
                bitmap = TransformationUtils.rotateImage(bitmap, 90)

            ExifInterface.ORIENTATION_ROTATE_180 ->
                bitmap = TransformationUtils.rotateImage(bitmap, 180)

            ExifInterface.ORIENTATION_ROTATE_270 ->
                bitmap = TransformationUtils.rotateImage(bitmap, 270)

        }
        return bitmap

    }

    /**
     * Copies the content behind a Uri into the app cache under its display name. Returns null when
     * the resolver gives no descriptor, and the use block closes the descriptor after the copy.
     */
    private fun generateFileFromGallery(fileUri: Uri): File? {
        val parcelFileDescriptor =
            requireContext().contentResolver.openFileDescriptor(fileUri, "r", null)
        parcelFileDescriptor?.use {
            val inputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
            val cacheDir = requireContext().cacheDir
            // Taking File(...).name drops any directory part of the display name, so "a/b.jpg"
            // becomes "b.jpg".
            val file = File(cacheDir, File(getFileName(fileUri)).name)
            // Rejects names that still resolve outside the cache directory: a display name of ".."
            // resolves to the cache's parent, which does not start with the cache path plus a
            // separator. A name equal to an existing cache file is overwritten.
            if (!file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                throw IOException("Invalid file name")
            }
            FileOutputStream(file).use { outputStream -> IOUtils.copy(inputStream, outputStream) }
            return file
        }
        return null
    }

    /**
     * For gallery input the field file is replaced by Compressor's default-compressed copy of f.
     * Otherwise f is ignored and whatever file already holds is decoded. Suspends while
     * compressing, so callers run it in lifecycleScope.
     */
    suspend fun compressImage(f: File, isGallery: Boolean = false): Bitmap {
        if (isGallery) {
            file = Compressor.compress(requireContext(), f)
        }
        return analyzeOrientation()
    }

    private fun createImageFile(): File {
        // Locale.US keeps the digits ASCII whatever the device locale, so the temp-file prefix is
        // stable.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Throws NullPointerException when the fragment is detached or external storage is
        // unavailable.
        val storageDir: File = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val imageName = "JPEG_${timeStamp}_"
        val photo = File.createTempFile(imageName, ".jpg", storageDir)
        currentPhotoPath = photo.absolutePath
        return photo
    }

    /**
     * Creates the target file and hands the camera app a FileProvider Uri for it, because another
     * app cannot write to a raw file path here. If file creation throws IOException, nothing is
     * launched. The authority string must match a provider declared in the manifest, or
     * getUriForFile throws.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var photoFile: File? = null

        try {
            photoFile = createImageFile()
        } catch (e: IOException) {
        }


        photoFile?.also {
            val photoURI = FileProvider.getUriForFile(requireContext(),
                "com.galridex.fileprovider", it)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    /**
     * Registered as a property initializer, which also satisfies the register-before-created rule.
     * The camera screen returns a file path in the "Path" extra, which is stored as-is and decoded
     * at full size.
     */
    var resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val returnIntent = result.data
            val path = returnIntent?.getStringExtra("Path")
            val imageFile = File(path) // Aquí se obtiene la foto
            verificationViewModel.setImageFrontFile(imageFile)
            Log.d("Prueba", "${imageFile.length() / 1024} kb")
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            verificationViewModel.imageFront.value = bitmap
            childFragment.loadImage()
            binding.nextButton.text = "Continuar"
            binding.retryButton.visibility = View.VISIBLE
        }
    }


    fun openCameraActivityForResult() {
        val cameraIntent = Intent(requireContext(), CameraActivity::class.java)
        // The flag is passed through so the camera screen knows which document type it is
        // capturing.
        cameraIntent.putExtra("isIne", isIne)
        resultLauncher.launch(cameraIntent)
    }

    private fun dispatchTakePictureIntent1() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Unlike dispatchTakePictureIntent, this launches only when some activity can handle the
        // capture intent.
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            var photoFile: File? = null


            try {
                photoFile = createImageFile()
            } catch (e: IOException) {
            }


            photoFile?.also {
                val photoURI = FileProvider.getUriForFile(requireContext(),
                    "com.galridex.fileprovider", it)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    private fun setFile() {
    }
    companion object {
        /**
         * These request codes tell the two legacy results apart in onActivityResult.
         */
        const val REQUEST_IMAGE_CAPTURE = 2
        const val REQUEST_IMAGE_GALLERY = 1
        @JvmStatic
        fun newInstance(isIne: Boolean, param2: String, username: String, token: String) =
            VerificationIdFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("param1", isIne)
                    putString("param2", param2)
                    putString("param3", username)
                    putString("param4", token)

                }
            }
        const val TAG = "VerificationIdFragment"
    }
}
