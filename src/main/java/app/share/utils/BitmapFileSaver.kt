package app.share.utils

import android.graphics.Bitmap
import com.xiangzi.libcommon.AppGlobals
import java.io.File
import java.io.FileOutputStream

/**
 * Writes a bitmap to a new JPEG file under the cache folder "share_images", which the
 * FileProvider paths resource (res/xml/file_paths.xml) covers. Callers run it on Dispatchers.IO.
 */
object BitmapFileSaver {

    fun saveBitmap(bitmap: Bitmap): File? {
        return try {
            val dir = File(AppGlobals.getApplication().cacheDir, "share_images")
            dir.mkdirs()
            val file = File.createTempFile("share_", ".jpg", dir)
            val written = FileOutputStream(file).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
            if (written) file else null.also { file.delete() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
