package com.galridex.veridocsdk.ui.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.io.File
import java.io.FileOutputStream

object ImageRotator {

    /**
     * Decodes [source], turns it upright by its EXIF orientation and writes it to [destination] as
     * a JPEG without EXIF, so no later reader rotates it again. Source and destination may be the
     * same file.
     */
    fun prepareAndStoreImageFile(source: File, destination: File) {
        val orientation = ExifInterface(source.absolutePath)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val bitmap = BitmapFactory.decodeFile(source.absolutePath)
        val upright = TransformationUtils.rotateImageExif(BitmapPoolAdapter(), bitmap, orientation)
        FileOutputStream(destination).use { upright.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
