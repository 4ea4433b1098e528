/*
 * Suspend wrapper returning BitmapFileSaver.saveBitmap's File, or null, for the given bitmap.
 */
package app.share.utils

import android.graphics.Bitmap
import java.io.File

class SavePyqBitmapCoroutine(private val resource: Bitmap) {

    suspend operator fun invoke(): File? {
        return BitmapFileSaver.saveBitmap(resource)
    }

}
