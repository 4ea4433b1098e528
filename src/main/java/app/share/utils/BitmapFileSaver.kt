/*
 * Saves a bitmap as a JPEG in the app cache so it can be shared as a file; a blocked folder and a
 * failed encode both end in null, with no partial file left behind.
 */
package app.share.utils

import android.graphics.Bitmap
import com.xiangzi.libcommon.AppGlobals
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes a bitmap to a new JPEG file under the cache folder "share_images", which the
 * FileProvider paths resource (res/xml/file_paths.xml) covers. Callers run it on Dispatchers.IO.
 */
object BitmapFileSaver {

    /** Returns the new file, or null when it can't be written. */
    fun saveBitmap(bitmap: Bitmap): File? {
        // Declared outside try so the catch can delete a file that was created but never filled.
        var file: File? = null
        return try {
            val dir = File(AppGlobals.getApplication().cacheDir, "share_images")
            // The result of mkdirs is not checked: if the folder can't exist, createTempFile
            // throws and the catch returns null.
            dir.mkdirs()
            file = File.createTempFile("share_", ".jpg", dir)
            FileOutputStream(file).use {
                // A false from compress becomes an exception so it takes the same delete-and-null
                // path as an I/O error.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)) throw IOException("bitmap not compressed")
            }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            file?.delete()
            null
        }
    }
}
