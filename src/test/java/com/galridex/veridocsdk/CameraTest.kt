package com.galridex.veridocsdk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import androidx.navigation.fragment.NavHostFragment
import com.brisaza.resetFileProviders
import com.galridex.camera.fragments.PreviewFragmentIdentification
import com.galridex.camera.fragments.PreviewFragmentPassport
import com.galridex.veridocsdk.ui.camera.CameraActivity
import com.galridex.veridocsdk.ui.camera.ImageRotator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {

    @Before
    fun setUp() = resetFileProviders()

    private fun jpeg(file: File, width: Int, height: Int) = file.outputStream().use {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** The previews work on Dispatchers.IO and come back through the main looper. */
    private fun idleUntil(done: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Opens the camera screen and returns it with the camera app's intent it started. */
    private fun openCamera(isIne: Boolean): Pair<CameraActivity, Intent> {
        val intent = Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java)
            .putExtra("isIne", isIne)
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        return activity to camera
    }

    /** Answers the camera intent as the camera app would: a 2000x1500 JPEG in EXTRA_OUTPUT. */
    private fun takePicture(isIne: Boolean): CameraActivity {
        val (activity, camera) = openCamera(isIne)
        val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        jpeg(File(dir, uri.lastPathSegment!!), 2000, 1500)
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        return activity
    }

    private fun navHost(activity: CameraActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.cameraNavHost) as NavHostFragment

    private fun screen(activity: CameraActivity) =
        navHost(activity).childFragmentManager.primaryNavigationFragment

    private fun returnedSize(activity: CameraActivity): Pair<Int, Int> {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val path = shadowOf(activity).resultIntent.getStringExtra("Path")
        val bitmap = BitmapFactory.decodeFile(path)
        return bitmap.width to bitmap.height
    }

    private fun inePreview(activity: CameraActivity): PreviewFragmentIdentification {
        idleUntil {
            (screen(activity) as? PreviewFragmentIdentification)?.FinalPath?.isNotEmpty() == true
        }
        return screen(activity) as PreviewFragmentIdentification
    }

    @Test
    fun ineIsPreviewedCroppedToTheCardAndReturned() {
        val activity = takePicture(isIne = true)
        inePreview(activity).binding.nextButton.performClick()
        assertEquals(768 to 499, returnedSize(activity))
    }

    @Test
    fun passportIsPreviewedScaledAndReturned() {
        val activity = takePicture(isIne = false)
        idleUntil { (screen(activity) as? PreviewFragmentPassport)?.finalPath?.isNotEmpty() == true }
        (screen(activity) as PreviewFragmentPassport).binding.nextButton.performClick()
        assertEquals(720 to 1280, returnedSize(activity))
    }

    @Test
    fun backFromThePreviewReturnsToTheCaptureStep() {
        val activity = takePicture(isIne = true)
        inePreview(activity)
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.captureFragment, navHost(activity).navController.currentDestination?.id)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun rotatorTurnsThePictureUprightByItsExif() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "rotated.jpg")
        jpeg(file, 200, 100)
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        ImageRotator.prepareAndStoreImageFile(file, file)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        assertEquals(100 to 200, bounds.outWidth to bounds.outHeight)
    }
}
