/*
 * Saves the bitmap to a file off the main thread, turns that file into a Uri another app can open,
 * and sends it in an image ACTION_SEND intent aimed at the ShareToTimeLineUI component, started
 * from callback.activity. If that start throws, a system chooser is shown instead. A null file
 * from the saver ends the call without starting anything.
 */
package app.share.utils

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.xiangzi.libcommon.AppGlobals
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PyqShareCoroutine(private val callback: PyqShareCallback, private val resource: Bitmap) {

    suspend operator fun invoke() {
        // The save runs on the IO dispatcher; once withContext returns, the rest of invoke resumes
        // on the caller's dispatcher, where startActivity is called.
        val data: File? = withContext(Dispatchers.IO) { //IO-主要用于网络和本地数据库；
            // 保存图片到文件，返回保存后的文件
            return@withContext SavePyqBitmapCoroutine(resource).invoke()
        }

        Log.i("TAG", "data = " + data?.path)

        data?.let {
            val imageUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //是要调用FileProvider.getUriForFile()
                FileProvider.getUriForFile(AppGlobals.application, "com.hnyf.yunsu.ykkd_file_provider", it)
            } else {
                Uri.fromFile(it)
            }

            // 开始执行下半部分
            Log.d("AA", "协程测试 开始执行，线程：" + Thread.currentThread().name)
            // 调用分享功能
            try {
                val intent = Intent()
                val comp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
                intent.component = comp
                intent.action = Intent.ACTION_SEND
                intent.type = "image/*"
                // GRANT_READ_URI_PERMISSION gives the receiving activity read access to the
                // content Uri, and NEW_TASK starts it in its own task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.putExtra(Intent.EXTRA_STREAM, imageUri)
                callback.activity.startActivity(intent)
            } catch (e: Exception) {
                // 未安装微信或者微信不支持此功能，直接跳转系统分享
                val intentToSystem = Intent(Intent.ACTION_SEND)
                intentToSystem.type = "image/*"
                // 赋值Uri
                intentToSystem.putExtra(Intent.EXTRA_STREAM, imageUri)
                // 以新任务启动
                intentToSystem.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // 构建chooser意图
                callback.activity.startActivity(Intent.createChooser(intentToSystem, "分享"))
            }
        }
    }

}
