/*
 * Saves the bitmap on the IO dispatcher through the nested SaveBitmapPyqFileTask, then builds a
 * Uri for the saved file and starts an explicit image ACTION_SEND aimed at the ShareToTimeLineUI
 * component from the given activity. If that start throws, the error message is logged and a
 * system chooser is opened with the same Uri. Nothing is started when the saver returns null.
 */
package app.share.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.xiangzi.libcommon.AppGlobals
import com.xiangzi.libcommon.utils.JkLogUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareImagePyqCoroutine(private val bitmap: Bitmap, private val activity: Activity) {

    /**
     * Holds the bitmap only to pass it to BitmapFileSaver.saveBitmap and returns that call's File
     * or null.
     */
    class SaveBitmapPyqFileTask(private val bitmap: Bitmap) {
        suspend operator fun invoke(): File? {
            return BitmapFileSaver.saveBitmap(bitmap)
        }
    }

    suspend operator fun invoke() {
        // After the IO work, execution returns to the caller's dispatcher, so the startActivity
        // calls below run there.
        val data: File? = withContext(Dispatchers.IO) {
            return@withContext SaveBitmapPyqFileTask(bitmap).invoke()
        }

        Log.i("TAG", "data = " + data?.path)

        data?.let {
            val imageUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(AppGlobals.application, "com.hnyf.yunsu.ykkd_file_provider", it)
            } else {
                Uri.fromFile(it)
            }

            // 开始执行下半部分
            Log.d("AA", "协程测试 开始执行，线程：" + Thread.currentThread().name)
            // 调用分享功能
            try {
                JkLogUtils.i("TAG", "uri = $imageUri")

                val intent = Intent()
                val comp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
                intent.component = comp
                intent.action = Intent.ACTION_SEND
                intent.type = "image/*"
                // GRANT_READ_URI_PERMISSION lets the target read the content Uri; NEW_TASK starts
                // it in a separate task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.putExtra(Intent.EXTRA_STREAM, imageUri)
                activity.startActivity(intent)
            } catch (e: Exception) {
                JkLogUtils.i("TAG", "error : " + e.message )
                // 未安装微信或者微信不支持此功能，直接跳转系统分享
                val intentToSystem = Intent(Intent.ACTION_SEND)
                intentToSystem.type = "image/*"
                // 赋值Uri
                intentToSystem.putExtra(Intent.EXTRA_STREAM, imageUri)
                // 以新任务启动
                intentToSystem.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // 构建chooser意图
                activity.startActivity(Intent.createChooser(intentToSystem, "分享"))
            }
        }
    }
}
