/*
 * Robolectric tests for the camera screen and its preview. Each capture builds CameraActivity and
 * takes the camera intent it starts. It then writes a 2000x1500 JPEG under the external Pictures
 * folder, named after the output uri's last segment, and answers RESULT_OK. Next it polls the main
 * looper until the preview fragment in the nav host has finished its background work. Finally it
 * checks the size of the file returned under "Path". The passport test goes on from
 * OccupationActivity to an upload recorded by StubServer, and the last test checks ImageRotator
 * against an EXIF orientation.
 */
package com.galridex.veridocsdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import androidx.navigation.fragment.NavHostFragment
import com.brisaza.resetFileProviders
import com.brisaza.stub.StubServer
import com.galridex.camera.fragments.PreviewFragmentIdentification
import com.galridex.camera.fragments.PreviewFragmentPassport
import com.galridex.veridocsdk.ui.camera.CameraActivity
import com.galridex.veridocsdk.ui.camera.ImageRotator
import com.galridex.veridocsdk.ui.preference.UserPreferences
import com.galridex.veridocsdk.ui.verification.OccupationActivity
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
import org.robolectric.shadows.ShadowDialog

/**
 * NATIVE graphics makes Bitmap encoding and decoding produce real images, so the widths and
 * heights the tests compare are the actual processed sizes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {

    /**
     * FileProvider keeps its folders in a static cache, which still points at an earlier test's
     * app, so the cache is cleared before each test.
     */
    @Before
    fun setUp() = resetFileProviders()

    /**
     * A new ARGB_8888 bitmap has blank pixels, so only the dimensions of the written JPEG carry
     * meaning.
     */
    private fun jpeg(file: File, width: Int, height: Int) = file.outputStream().use {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** The previews work on Dispatchers.IO and come back through the main looper. */
    private fun idleUntil(done: () -> Boolean) {
        // Each round runs what background work has posted to the main looper, then sleeps so
        // Dispatchers.IO can progress, for at least 30 s in all.
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // Throwing AssertionError makes JUnit report a timeout as a test failure, not an error.
        throw AssertionError("timed out")
    }

    /** Builds the camera screen from [intent] and answers the camera app's intent it started as
     *  the camera app would: a 2000x1500 JPEG in EXTRA_OUTPUT. */
    private fun takePicture(intent: Intent): CameraActivity {
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        // Idling runs the posted work that starts the camera intent, which must have happened
        // before it is read below.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivityForResult removes the earliest intent started for a result, so a
        // second call would not see this one.
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The picture must be on disk before the result arrives, because the activity reads it as
        // soon as it gets RESULT_OK.
        jpeg(File(dir, uri.lastPathSegment!!), 2000, 1500)
        // The data intent is empty because the camera app delivers the picture through the
        // EXTRA_OUTPUT file, not the result.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        return activity
    }

    /**
     * isIne picks the path: true leads to PreviewFragmentIdentification, false to
     * PreviewFragmentPassport.
     */
    private fun takePicture(isIne: Boolean) =
        takePicture(Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java).putExtra("isIne", isIne))

    private fun navHost(activity: CameraActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.cameraNavHost) as NavHostFragment

    /**
     * The primary navigation fragment of the NavHostFragment's child manager is the destination
     * currently shown, so this changes as navigation moves on.
     */
    private fun screen(activity: CameraActivity) =
        navHost(activity).childFragmentManager.primaryNavigationFragment

    /**
     * Call it only after Next: it asserts the activity is finishing with RESULT_OK. decodeFile
     * gives null for a missing file, which fails on width.
     */
    private fun returnedSize(activity: CameraActivity): Pair<Int, Int> {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val path = shadowOf(activity).resultIntent.getStringExtra("Path")
        val bitmap = BitmapFactory.decodeFile(path)
        return bitmap.width to bitmap.height
    }

    /**
     * A non-empty finalPath marks the end of processing; Next is only meaningful after it.
     */
    private fun inePreview(activity: CameraActivity): PreviewFragmentIdentification {
        idleUntil {
            (screen(activity) as? PreviewFragmentIdentification)?.finalPath?.isNotEmpty() == true
        }
        return screen(activity) as PreviewFragmentIdentification
    }

    @Test
    fun ineIsPreviewedCroppedToTheCardAndReturned() {
        val activity = takePicture(isIne = true)
        idleUntil { screen(activity) is PreviewFragmentIdentification }
        // Tapped before the picture is ready, it returns nothing.
        (screen(activity) as PreviewFragmentIdentification).binding.nextButton.performClick()
        assertFalse(activity.isFinishing)
        inePreview(activity).binding.nextButton.performClick()
        // The 2000x1500 capture comes back as 768x499.
        assertEquals(768 to 499, returnedSize(activity))
    }

    @Test
    fun passportFromItsUploadScreenIsPreviewedScaledAndSent() {
        val app = RuntimeEnvironment.getApplication()
        // The stored base URL sends the upload to the stub server, without waiting for the app's
        // config fetch.
        UserPreferences.setEventId(app, "DocVerificationBaseUrl", StubServer.start())
        // With the camera permission granted, choosing Cámara opens the camera screen instead of a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The passport's upload screen, opened as VerificationActivity opens it.
        val upload = Robolectric.buildActivity(OccupationActivity::class.java, Intent(app, OccupationActivity::class.java)
            .putExtra("username", "ana").putExtra("token", "tok1").putExtra("isIne", false)).setup().get()
        // The button is looked up on every call, so it reflects the fragment shown at that moment,
        // before and after the picture returns.
        val next = { upload.supportFragmentManager.findFragmentById(R.id.mFrame)!!.requireView().requireViewById<TextView>(R.id.nextButton) }
        next().performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) // "Cámara"
        shadowOf(Looper.getMainLooper()).idle()
        // This is the intent OccupationActivity started for the camera, and it is reused so the
        // result is matched to it below.
        val cameraIntent = shadowOf(upload).nextStartedActivityForResult.intent
        assertFalse(cameraIntent.getBooleanExtra("isIne", true))
        val activity = takePicture(cameraIntent)
        // As in the ID test, the first Next comes before the picture is ready and must leave the
        // screen open.
        idleUntil { screen(activity) is PreviewFragmentPassport }
        (screen(activity) as PreviewFragmentPassport).binding.nextButton.performClick()
        assertFalse(activity.isFinishing)
        idleUntil { (screen(activity) as? PreviewFragmentPassport)?.finalPath?.isNotEmpty() == true }
        (screen(activity) as PreviewFragmentPassport).binding.nextButton.performClick()
        // The passport path returns a portrait 720x1280 picture from the landscape 2000x1500
        // capture.
        assertEquals(720 to 1280, returnedSize(activity))
        // The camera screen's result intent, with its "Path", is handed back to the upload screen
        // as Android would deliver it.
        shadowOf(upload).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        assertEquals("Continuar", next().text.toString())
        next().performClick()
        idleUntil { upload.findViewById<TextView>(R.id.textView31)?.text.toString() == "Enviado exitosamente" }
        // uploads is a copied snapshot, and its last entry is the upload just sent.
        val sent = StubServer.uploads.last()
        assertEquals("passport", sent.method)
        // getValue throws if the upload had no "front" file part.
        val front = sent.files.getValue("front").bytes
        val picture = BitmapFactory.decodeByteArray(front, 0, front.size)
        // The sent bytes decode at the same size as the returned file, so the processed picture,
        // not the raw capture, was uploaded.
        assertEquals(720 to 1280, picture.width to picture.height)
    }

    @Test
    fun backFromThePreviewReturnsToTheCaptureStep() {
        val activity = takePicture(isIne = true)
        inePreview(activity)
        // Back from the preview must pop to captureFragment and not finish the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.captureFragment, navHost(activity).navController.currentDestination?.id)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun rotatorTurnsThePictureUprightByItsExif() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "rotated.jpg")
        // The JPEG is stored 200 wide and 100 high, with EXIF marking it as needing a 90° turn.
        jpeg(file, 200, 100)
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // Source and destination are the same file, so the rotated picture replaces the original.
        ImageRotator.prepareAndStoreImageFile(file, file)
        // inJustDecodeBounds reads only the size into bounds. The swapped 100x200 shows the pixels
        // were turned, not just re-tagged.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        assertEquals(100 to 200, bounds.outWidth to bounds.outHeight)
    }
}
