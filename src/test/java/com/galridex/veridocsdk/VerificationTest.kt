/*
 * Robolectric tests for the document-verification flow reached through the app's JavaScript
 * bridge. menu() starts the app and sends the bridge "doVerificationProcess:ana:tok1", then builds
 * VerificationActivity from the intent it starts. open() clicks a menu entry and builds
 * OccupationActivity from the resulting intent. Pictures come through the photo-picker intent from
 * GalleryProvider, registered under two authorities before each test. Uploads reach StubServer,
 * whose recorded parts the tests inspect. Picking and sending finish on other threads and post
 * back, so the helpers poll the main looper and advance its clock.
 */
package com.galridex.veridocsdk

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.brisaza.bridgeOf
import com.brisaza.startApp
import com.brisaza.stub.StubServer
import com.galridex.veridocsdk.ui.preference.UserPreferences
import com.galridex.veridocsdk.ui.verification.OccupationActivity
import com.galridex.veridocsdk.ui.verification.VerificationActivity
import com.karumi.dexter.DexterActivity
import com.skydoves.balloon.Balloon
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The gallery: the DATA column of content://test.gallery/<name> is cacheDir/<name>.jpg. The photo
 *  picker's content://test.picker/<name> has no DATA column: only a display name and the content. */
class GalleryProvider : ContentProvider() {
    /**
     * Both authorities read the same files, cacheDir/<last segment>.jpg, which pick writes before
     * choosing them.
     */
    private fun picture(uri: Uri) = File(context!!.cacheDir, "${uri.lastPathSegment}.jpg")
    override fun onCreate() = true
    /**
     * Projection, selection and sort are ignored; every query gives one row, with DISPLAY_NAME
     * "picked-<name>.jpg" for test.picker and the DATA path otherwise.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        if (uri.authority == "test.picker") MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME))
            .apply { addRow(arrayOf("picked-${uri.lastPathSegment}.jpg")) }
        else MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(picture(uri).path)) }
    /**
     * The requested mode is ignored and the file is always opened read-only, which is enough since
     * the app only reads pictures.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(picture(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The tests only read, so type lookups give null and every write changes nothing and reports 0
     * rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerificationTest {
    private val main get() = Looper.getMainLooper()

    @Before
    fun setUp() {
        // Each authority gets its own provider instance; only the authority decides which columns
        // a query returns.
        Robolectric.setupContentProvider(GalleryProvider::class.java, "test.gallery")
        Robolectric.setupContentProvider(GalleryProvider::class.java, "test.picker")
    }

    /** The menu that the started app's bridge opens; edit changes the intent it was opened with. */
    private fun menu(edit: Intent.() -> Unit = {}): VerificationActivity {
        val app = startApp()
        // The base URL is stored directly, so uploads go to the stub server without waiting for
        // the app's config fetch.
        UserPreferences.setEventId(app, "DocVerificationBaseUrl", StubServer.start())
        // The bridge message carries the user and token after its first word, and the menu test
        // checks that they reach the started intents.
        bridgeOf(app).messageHandlers("doVerificationProcess:ana:tok1")
        // edit changes the started intent before the menu is built from it, as the refused-upload
        // test does to empty the token.
        val intent = shadowOf(app).nextStartedActivity.apply(edit)
        assertEquals(VerificationActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(VerificationActivity::class.java, intent).setup().get()
    }

    /**
     * option is the view id of a menu entry; its click must start OccupationActivity, which is
     * then built from that intent.
     */
    private fun open(menu: VerificationActivity, option: Int): OccupationActivity {
        menu.requireViewById<View>(option).performClick()
        return Robolectric.buildActivity(OccupationActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
    }

    /**
     * The fragment in mFrame changes between steps, so every lookup reads the one currently shown;
     * it throws if none is there.
     */
    private fun shown(act: FragmentActivity) = act.supportFragmentManager.findFragmentById(R.id.mFrame)!!.requireView()
    private fun next(act: FragmentActivity) = shown(act).requireViewById<TextView>(R.id.nextButton)
    private fun dialogMessage() =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun waitUntil(check: () -> Boolean) {
        // Each round advances the main looper's clock by 10 ms, running delayed posts, and sleeps
        // so background threads progress, for about 5 s before failing.
        repeat(500) {
            if (check()) return
            shadowOf(main).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** "Seleccionar Archivo", then the item of the "Agregar Imagen" dialog (0 Cámara, 1 Galería). */
    private fun choose(act: FragmentActivity, item: Int) {
        next(act).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Checking the labels first ties the item indices to Cámara at 0 and Galería at 1.
        assertEquals(listOf("Cámara", "Galería"), (0..1).map { dialog.listView.adapter.getItem(it).toString() })
        dialog.listView.performItemClick(null, item, item.toLong())
        // Idling runs the work the dialog choice posts, such as starting the picker or permission
        // screen.
        shadowOf(main).idle()
    }

    /** Picks a new picture cacheDir/<name>.jpg, width x 60, in the photo picker of the screen in front. */
    private fun pick(act: FragmentActivity, name: String, width: Int = 80, from: String = "test.gallery") {
        // The width identifies a picture later: each upload part is told apart by the width it
        // decodes to, while the height is always 60.
        File(act.cacheDir, "$name.jpg").outputStream().use {
            Bitmap.createBitmap(width, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        choose(act, 1)
        val picker = shadowOf(act).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
        // The result points at the chosen authority. With test.picker the app only gets a display
        // name and a stream, with no DATA path.
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://$from/$name")))
        // The button turns to "Continuar" once the picture is loaded, so this waits for the
        // background load.
        waitUntil { next(act).text.toString() == "Continuar" }
    }

    /** Sends from the screen in front; returns the menu intent started 3 s after the success text. */
    private fun sendAndReturn(act: FragmentActivity): Intent {
        next(act).performClick()
        waitUntil { act.findViewById<TextView>(R.id.textView31)?.text.toString() == "Enviado exitosamente" }
        // Advancing 3 s on the looper clock runs the delayed return to the menu, after which the
        // screen is finishing.
        shadowOf(main).idleFor(Duration.ofSeconds(3))
        assertTrue(act.isFinishing)
        // This intent is returned so the caller can check its extras and build the next menu from
        // it.
        return shadowOf(act).nextStartedActivity
    }

    @Test
    fun menuShowsPendingStatusOpensEachDocumentAndCloses() {
        val menu = menu()
        // Before any upload the status reads pending and the tooltip anchor imageView16 is hidden.
        assertEquals("Verificación pendiente", menu.requireViewById<TextView>(R.id.textView19).text.toString())
        assertEquals(View.GONE, menu.requireViewById<View>(R.id.imageView16).visibility)
        // The three entries are clicked in order, and each must start OccupationActivity with the
        // same user and token.
        val (ine, passport, poa) = listOf(R.id.textView6, R.id.imageView6, R.id.textView8).map {
            menu.requireViewById<View>(it).performClick()
            shadowOf(menu).nextStartedActivity.also { intent ->
                assertEquals(OccupationActivity::class.java.name, intent.component?.className)
                assertEquals(listOf("ana", "tok1"), listOf(intent.getStringExtra("username"), intent.getStringExtra("token")))
            }
        }
        // The entries differ only in flags: the ID sets isIne, the passport clears it, and the
        // proof-of-address entry sets isOther.
        assertTrue(ine.getBooleanExtra("isIne", false))
        assertFalse(passport.getBooleanExtra("isIne", true))
        assertTrue(poa.getBooleanExtra("isOther", false))
        menu.requireViewById<View>(R.id.closeBtn).performClick()
        assertTrue(menu.isFinishing)
    }

    @Test
    fun ineFrontAndBackAreShownSentAndTheMenuShowsTheTooltip() {
        val act = open(menu(), R.id.textView6)
        assertEquals("Seleccionar Archivo", next(act).text.toString())
        pick(act, "front")
        assertNotNull(act.requireViewById<ImageView>(R.id.imageView8).drawable)
        // Continuing after the front picture moves to the second step, whose heading reads "Paso
        // 2".
        next(act).performClick()
        shadowOf(main).idle()
        assertEquals("Paso 2", shown(act).requireViewById<TextView>(R.id.textView21).text.toString())
        // The back picture is 40 wide and comes through the picker authority, so its part is told
        // apart from the 80-wide front.
        pick(act, "back", 40, from = "test.picker")
        // The back picture reaches its screen through the data binding, and its text changes there.
        waitUntil { act.requireViewById<ImageView>(R.id.imageView8).drawable != null }
        assertEquals(View.VISIBLE, act.requireViewById<View>(R.id.comprobacionText).visibility)

        val back = sendAndReturn(act)
        val upload = StubServer.uploads.last()
        // For the "id" method StubServer keeps an upload only when both front and back files are
        // present.
        assertEquals(listOf("ana", "id", "tok1"), listOf(upload.user, upload.method, upload.token))
        // The chosen pictures arrived, each in its part.
        assertEquals(mapOf("front" to 80, "back" to 40),
            upload.files.mapValues { (_, f) -> BitmapFactory.decodeByteArray(f.bytes, 0, f.bytes.size).width })
        // The returned menu intent carries uploaded=true, which makes the rebuilt menu show
        // imageView16 and its tooltip.
        assertTrue(back.getBooleanExtra("uploaded", false))
        val menu = Robolectric.buildActivity(VerificationActivity::class.java, back).setup().get()
        // 100 ms of looper time lets the delayed tooltip show.
        shadowOf(main).idleFor(Duration.ofMillis(100))
        assertEquals(View.VISIBLE, menu.requireViewById<View>(R.id.imageView16).visibility)
        // The tooltip is held in a private field, so reflection reads it to check that it is
        // showing.
        val balloon = VerificationActivity::class.java.getDeclaredField("balloon").apply { isAccessible = true }
        assertTrue((balloon.get(menu) as Balloon).isShowing)
    }

    @Test
    fun passportSendsOnePicture() {
        // textView7 opens the passport screen, whose heading reads "Enviar pasaporte".
        val act = open(menu(), R.id.textView7)
        assertEquals("Enviar pasaporte", shown(act).requireViewById<TextView>(R.id.textView22).text.toString())
        pick(act, "passport", from = "test.picker")
        val back = sendAndReturn(act)
        assertEquals("passport", StubServer.uploads.last().method)
        // A passport upload holds only the front file.
        assertEquals(setOf("front"), StubServer.uploads.last().files.keys)
        assertTrue(back.getBooleanExtra("isOther", false))
    }

    @Test
    fun refusedUploadShowsTheErrorAndReturnsNotUploaded() {
        // The server refuses an upload without a token.
        val act = open(menu { putExtra("token", "") }, R.id.textView7)
        pick(act, "refused")
        // The count is read before sending so the test can confirm that the refused upload was not
        // recorded.
        val kept = StubServer.uploads.size
        next(act).performClick()
        // The server answers 400 for an empty token, and the app shows an error dialog whose
        // message starts with "Ocurrió un error".
        waitUntil { dialogMessage()?.startsWith("Ocurrió un error") == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(main).idle()
        // Confirming the error goes back to the menu with uploaded=false, keeping the user and the
        // empty token.
        val back = shadowOf(act).nextStartedActivity
        assertFalse(back.getBooleanExtra("uploaded", true))
        assertEquals(listOf("ana", ""), listOf(back.getStringExtra("username"), back.getStringExtra("token")))
        assertEquals(kept, StubServer.uploads.size)
    }

    @Test
    fun refusedCameraPermissionShowsItsMessage() {
        val act = open(menu(), R.id.textView6)
        // The denied camera permission makes choosing Cámara start Dexter's permission screen
        // instead of the camera.
        shadowOf(act.application).denyPermissions(Manifest.permission.CAMERA)
        choose(act, 0)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        // The denial is fed straight into Dexter's activity, so its listener runs as if the user
        // had refused.
        dexter.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(main).idle()
        assertEquals("Necesitas este permiso para poder obtener la foto desde tu cámara", dialogMessage())
    }
}
