/*
 * Saves the bitmap through SaveBitmapCoroutine on the IO dispatcher, makes a Uri for the file, and
 * starts an explicit image ACTION_SEND to the ShareImgUI component from callback.activity. Any
 * exception from that start falls back to a system chooser with the same Uri; a null file skips
 * both.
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

class WeChatShareCoroutine(private val callback: WeChatShareCallback, private val resource: Bitmap) {

    suspend operator fun invoke() {
        val data: File? = withContext(Dispatchers.IO) {
            // The value of this block is the saved File or null, and everything after it runs back
            // on the caller's dispatcher.
            SaveBitmapCoroutine(resource).invoke()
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
                // No flags are set on this intent, while the chooser intent below gets NEW_TASK.
                val intent = Intent()
                intent.type = "image/*"
                val comp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                intent.component = comp
                intent.action = Intent.ACTION_SEND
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
