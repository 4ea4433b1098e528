/*
 * Builds WeChat Open SDK share requests for text, images (from a URL or a local bitmap), video
 * links, web pages and mini programs, sent either to a chat session or to Moments (the timeline
 * scene). Every public method first checks that the WeChat package is installed and otherwise only
 * shows a centered "WeChat not installed" toast. If it is installed, the method stores the given
 * AppId and package name through WechatSp, wraps a media object in a WXMediaMessage, and sends it
 * with MyApplication.getWxApi().sendReq. Apart from the text shares, each method launches a
 * coroutine that downloads or compresses on the IO dispatcher and then builds and sends the
 * request on Main. Thumbnails are JPEG at quality 30 and are attached only when they are 1 to
 * 32767 bytes long.
 */
package app.share.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import app.share.WxShareApi
import com.hnyf.yunsu.base.MyApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.utils.WechatSp
import com.xiangzi.libcommon.AppGlobals
import com.xiangzi.libcommon.utils.JkPackageUtils
import com.xiangzi.libcommon.utils.JkToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL

/**
 *     desc   :  微信分享.
 */
object WxShareHelper : WxShareApi {

    /**
     * Package name used for every installation check; the shown code only reads it.
     */
    private var wechatPackageName = "com.tencent.mm"

    // 存储微信AppId和包名
    private fun saveWxConfig(shareWxAppId: String, shareWxPackageName: String) {
        // Every share method calls this before building its request. WechatSp therefore holds the
        // AppId and package name of the latest share call, even when a later download fails and
        // nothing is sent.
        WechatSp.with(AppGlobals.getApplication()).putWxAppIdValue(shareWxAppId)
        WechatSp.with(AppGlobals.getApplication()).putWxAppPkgValue(shareWxPackageName)
    }

    /**
     * 文本分享到朋友圈
     * @param shareContent 分享到朋友圈文本
     */
    override fun shareTextToWxPyq(
        shareWxAppId: String,
        shareWxPackageName: String,
        shareContent: String
    ) {
        // If this check fails, nothing is stored or sent; the toast is the only effect.
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            saveWxConfig(shareWxAppId, shareWxPackageName)
            val textObject = WXTextObject()
            textObject.text = shareContent
            val msg = WXMediaMessage()
            msg.mediaObject = textObject
            // The description repeats the full text, so the message carries the same string in two
            // places.
            msg.description = shareContent
            val req = SendMessageToWX.Req()
            req.message = msg
            // Timeline scene; shareTextToWx below is identical except that it uses the session
            // scene.
            req.scene = SendMessageToWX.Req.WXSceneTimeline // 朋友圈
            MyApplication.getWxApi().sendReq(req)
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * 文本分享到会话
     * @param shareContent 分享到会话文本
     */
    override fun shareTextToWx(
        shareWxAppId: String,
        shareWxPackageName: String,
        shareContent: String
    ) {
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            saveWxConfig(shareWxAppId, shareWxPackageName)
            val textObject = WXTextObject()
            textObject.text = shareContent
            val msg = WXMediaMessage()
            msg.mediaObject = textObject
            msg.description = shareContent
            val req = SendMessageToWX.Req()
            req.message = msg
            // Session scene is the only difference from shareTextToWxPyq.
            req.scene = SendMessageToWX.Req.WXSceneSession //微信会话
            MyApplication.getWxApi().sendReq(req)
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

     //网络图片类型分享到朋友圈
     override fun shareImageToWxPyq(
        shareWxAppId: String,
        shareWxPackageName: String,
        shareImageUrl: String
    ) {
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            saveWxConfig(shareWxAppId, shareWxPackageName)
            // GlobalScope ties the coroutine to no screen or lifecycle, so the share still
            // completes after the caller goes away. Network work is moved to IO and the request is
            // built back on Main.
            GlobalScope.launch(Dispatchers.Main) {
                val bitmap = withContext(Dispatchers.IO) {
                    downloadBitmap(shareImageUrl)
                } ?: return@launch
                val thumbData = withContext(Dispatchers.IO) {
                    // Passing false keeps the bitmap alive, because WXImageObject below still
                    // needs it; recycling happens further down, after the image object is built.
                    compressBitmap(bitmap, false)
                }
                Log.i("TAG", "协程测试:thumbData=$thumbData")
                val imageObject = WXImageObject(bitmap)

                val msg = WXMediaMessage()
                // The range drops the empty array that marks a failed compression, and also any
                // thumbnail over 32767 bytes. For example, a 40,000-byte JPEG is not attached, but
                // the full image is still sent.
                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }
                msg.mediaObject = imageObject

                val req = SendMessageToWX.Req()
                // Transaction id is the prefix plus the current milliseconds, for example "img"
                // followed by the millisecond count. Two calls in the same millisecond with the
                // same prefix get the same id.
                req.transaction = makeUniqueId("img")

                // Recycling only after both compressBitmap and WXImageObject have used the bitmap
                // keeps those steps working on a live bitmap.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }

                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneTimeline // 朋友圈
                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    // 网络图片类型分享到会话
    override fun shareImageToWx(
        shareWxAppId: String,
        shareWxPackageName: String,
        shareImageUrl: String
    ) {
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            saveWxConfig(shareWxAppId, shareWxPackageName)
            // Same flow as shareImageToWxPyq, differing only in the session scene at the end.
            GlobalScope.launch(Dispatchers.Main) {
                val bitmap = withContext(Dispatchers.IO) {
                    downloadBitmap(shareImageUrl)
                } ?: return@launch
                val thumbData = withContext(Dispatchers.IO) {
                    compressBitmap(bitmap, false)
                }
                Log.i("TAG", "协程测试:thumbData=$thumbData")
                val imageObject = WXImageObject(bitmap)

                val msg = WXMediaMessage()
                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }
                msg.mediaObject = imageObject

                val req = SendMessageToWX.Req()
                req.transaction = makeUniqueId("img")

                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }

                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneSession //微信会话

                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    // 本地Bitmap类型分享到朋友圈
    override fun shareBitmapToWxPyq(
        shareWxAppId: String,
        shareWxPackageName: String,
        bitmap: Bitmap
    ) {
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            // The try covers only saveWxConfig and the launch call. The coroutine body runs later
            // on Main, outside this block.
            try {
                saveWxConfig(shareWxAppId, shareWxPackageName)
                GlobalScope.launch(Dispatchers.Main) {
                    val thumbData = withContext(Dispatchers.IO) {
                        // The caller's bitmap is compressed for the thumbnail without recycling,
                        // since WXImageObject needs it next.
                        compressBitmap(bitmap, false)
                    }
                    Log.i("TAG", "协程测试:thumbData=$thumbData")
                    val imageObject = WXImageObject(bitmap)

                    val msg = WXMediaMessage()
                    if (thumbData.size in 1..32767) {
                        msg.thumbData = thumbData
                    }
                    msg.mediaObject = imageObject

                    val req = SendMessageToWX.Req()
                    req.transaction = makeUniqueId("img")

                    // This recycles the bitmap the caller passed in, so the caller must not draw
                    // or reuse it after starting a share.
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    req.message = msg
                    req.scene = SendMessageToWX.Req.WXSceneTimeline // 朋友圈
                    MyApplication.getWxApi().sendReq(req)
                }
            } catch (e: Exception) {
                JkToastUtils.showCenterToast("分享失败:${e.message}")
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    // 本地Bitmap类型分享到会话
    override fun shareBitmapToWx(
        shareWxAppId: String,
        shareWxPackageName: String,
        bitmap: Bitmap
    ) {
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            try {
                saveWxConfig(shareWxAppId, shareWxPackageName)
                // Mirrors shareBitmapToWxPyq step for step, including recycling the caller's
                // bitmap, but targets the session scene.
                GlobalScope.launch(Dispatchers.Main) {
                    val thumbData = withContext(Dispatchers.IO) {
                        compressBitmap(bitmap, false)
                    }
                    Log.i("TAG", "协程测试:thumbData=$thumbData")
                    val imageObject = WXImageObject(bitmap)

                    val msg = WXMediaMessage()
                    if (thumbData.size in 1..32767) {
                        msg.thumbData = thumbData
                    }
                    msg.mediaObject = imageObject

                    val req = SendMessageToWX.Req()
                    req.transaction = makeUniqueId("img")

                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    req.message = msg
                    req.scene = SendMessageToWX.Req.WXSceneSession //微信会话
                    MyApplication.getWxApi().sendReq(req)
                }
            } catch (e: Exception) {
                JkToastUtils.showCenterToast("分享失败:${e.message}")
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    // 分享视频类型到微信
    override fun shareVideoToWx(
        shareWxAppId: String, shareWxPackageName: String,
        shareTitle: String,
        shareContent: String,
        shareThumbUrl: String,
        shareUrl: String
    ) {
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            saveWxConfig(shareWxAppId, shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val thumbData = withContext(Dispatchers.IO) {
                    // downloadThumbBytes never returns null. On any failure it returns an empty
                    // array, and the range check below then leaves the video without a thumbnail.
                    downloadThumbBytes(shareThumbUrl)
                }

                // 初始化一个WXVideoObject，填写url
                val video = WXVideoObject()
                // Only the URL is sent; no video data is uploaded through this request.
                video.videoUrl = shareUrl

                // 用WXVideoObject对象初始化一个WXMediaMessage对象
                val msg = WXMediaMessage(video)
                msg.title = shareTitle
                msg.description = shareContent
                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }

                val req = SendMessageToWX.Req()
                req.transaction = makeUniqueId("video")
                req.message = msg
                // Session scene; shareVideoToWxPyq is the same flow with the timeline scene.
                req.scene = SendMessageToWX.Req.WXSceneSession //微信会话
                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    // 分享视频类型到微信朋友圈
    override fun shareVideoToWxPyq(
        shareWxAppId: String, shareWxPackageName: String,
        shareTitle: String,
        shareContent: String,
        shareThumbUrl: String,
        shareUrl: String
    ) {
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            saveWxConfig(shareWxAppId, shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val thumbData = withContext(Dispatchers.IO) {
                    downloadThumbBytes(shareThumbUrl)
                }

                // 初始化一个WXVideoObject，填写url
                val video = WXVideoObject()
                video.videoUrl = shareUrl

                // 用WXVideoObject对象初始化一个WXMediaMessage对象
                val msg = WXMediaMessage(video)
                msg.title = shareTitle
                msg.description = shareContent
                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }

                val req = SendMessageToWX.Req()
                req.transaction = makeUniqueId("video")
                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneTimeline // 朋友圈
                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    // 网页类型分享到朋友圈
    override fun shareWebpageToWxPyq(
        shareWxAppId: String, shareWxPackageName: String,
        shareTitle: String,
        shareContent: String,
        shareImageUrl: String,
        shareUrl: String
    ) {
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            saveWxConfig(shareWxAppId, shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val thumbData = withContext(Dispatchers.IO) {
                    // Thumbnail comes from shareImageUrl, while the shared link is shareUrl;
                    // either can fail independently, and a failed thumbnail still leaves a
                    // shareable page.
                    downloadThumbBytes(shareImageUrl)
                }

                val webpage = WXWebpageObject()
                webpage.webpageUrl = shareUrl

                val msg = WXMediaMessage(webpage)
                msg.title = shareTitle
                msg.description = shareContent
                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }

                val req = SendMessageToWX.Req()
                req.message = msg
                // Transaction prefix "webpage" distinguishes these requests from image, video and
                // mini-program ones in the id string.
                req.transaction = makeUniqueId("webpage")
                req.scene = SendMessageToWX.Req.WXSceneTimeline // 朋友圈
                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    // 网页类型分享到会话
    override fun shareWebpageToWx(
        shareWxAppId: String, shareWxPackageName: String,
        shareTitle: String,
        shareContent: String,
        shareImageUrl: String,
        shareUrl: String
    ) {
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            saveWxConfig(shareWxAppId, shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val thumbData = withContext(Dispatchers.IO) {
                    // Same flow as shareWebpageToWxPyq, sent to the session scene.
                    downloadThumbBytes(shareImageUrl)
                }

                // 初始化一个WXWebpageObject，填写url
                val webpage = WXWebpageObject()
                webpage.webpageUrl = shareUrl

                // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                val msg = WXMediaMessage(webpage)
                msg.title = shareTitle
                msg.description = shareContent
                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }

                val req = SendMessageToWX.Req()
                req.message = msg
                req.transaction = makeUniqueId("webpage")
                req.scene = SendMessageToWX.Req.WXSceneSession
                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    // 分享小程序类型到微信会话
    override fun shareMiniProgram(
        shareWxAppId: String,
        shareWxPackageName: String,
        miniProgramId: String,
        miniPath: String,
        shareTitle: String,
        shareContent: String,
        shareImageUrl: String,
        shareUrl: String
    ) {
        if (JkPackageUtils.checkApkExits(wechatPackageName)) {
            saveWxConfig(shareWxAppId, shareWxPackageName)
            GlobalScope.launch(Dispatchers.Main) {
                val thumbData = withContext(Dispatchers.IO) {
                    downloadThumbBytes(shareImageUrl)
                }

                val miniProgramObj = WXMiniProgramObject()
                // webpageUrl is set together with the mini-program fields, so the message carries
                // a web link as well as the mini-program target.
                miniProgramObj.webpageUrl = shareUrl
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE // 正式版:0，测试版:1，体验版:2
                miniProgramObj.userName = miniProgramId     // 小程序原始id
                miniProgramObj.path = miniPath   //小程序页面路径

                val msg = WXMediaMessage(miniProgramObj)
                msg.title = shareTitle
                msg.description = shareContent
                if (thumbData.size in 1..32767) {
                    msg.thumbData = thumbData
                }

                val req = SendMessageToWX.Req()
                req.message = msg
                req.transaction = makeUniqueId("miniProgram")
                // Mini programs are only ever sent to the session scene; this helper has no
                // timeline variant.
                req.scene = SendMessageToWX.Req.WXSceneSession
                MyApplication.getWxApi().sendReq(req)
            }
        } else {
            JkToastUtils.showCenterToast("没有安装微信!")
        }
    }

    /**
     * Opens a plain URLConnection, reads the whole body and decodes it with BitmapFactory. Any
     * exception returns null; this includes a null or malformed url, which makes the URL
     * constructor throw. BitmapFactory also returns null when the bytes are not a decodable image.
     * The stream is closed in finally whether decoding succeeded or not.
     */
    private fun downloadBitmap(url: String?): Bitmap? {
        var bitmapStream: InputStream? = null
        return try {
            val uri = URL(url)
            val conn = uri.openConnection()
            bitmapStream = conn.getInputStream()
            BitmapFactory.decodeStream(bitmapStream)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            bitmapStream?.close()
        }
    }

    /**
     * Returns JPEG thumbnail bytes for a remote image, or an empty array; it never returns null.
     * Video, web page and mini-program shares rely on this.
     */
    private fun downloadThumbBytes(url: String?): ByteArray {
        var bitmapStream: InputStream? = null
        var thumbData = ByteArray(0)
        try {
            val uri = URL(url)
            val conn = uri.openConnection()
            bitmapStream = conn.getInputStream()
            val tempBitmap = BitmapFactory.decodeStream(bitmapStream)
            // Here compressBitmap recycles the bitmap because this decoded copy is used only for
            // thumbnail bytes. Any failure on the way, such as a bad URL, a network error or a
            // stream that does not decode, leaves thumbData as the empty array.
            thumbData = compressBitmap(tempBitmap, true)
            // This cap matches the 1..32767 check at each call site. A 32768-byte result becomes
            // empty here, so callers send no thumbnail rather than an oversized one.
            if (thumbData.size >= 32768) {
                thumbData = ByteArray(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            bitmapStream?.close()
        }
        return thumbData
    }

    // 压缩图片
    private fun compressBitmap(bitmap: Bitmap, recycle: Boolean): ByteArray {
        // Compresses the full-size bitmap to JPEG without scaling it first, so the byte count
        // grows with the source resolution. Any exception, such as compressing an already recycled
        // bitmap, yields an empty array, which callers treat as "no thumbnail".
        return try {
            val outputStream = ByteArrayOutputStream()
            // Quality 30 out of 100 favors small output so thumbnails are more likely to fit under
            // the 32767-byte limit.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outputStream)
            // Recycling right after compress is safe for the bytes, since they already sit in
            // outputStream. Only downloadThumbBytes passes true; the image shares pass false
            // because they still need the bitmap.
            if (recycle) {
                bitmap.recycle()
            }
            val arrayOfByte = outputStream.toByteArray()
            // Closing a ByteArrayOutputStream has no effect in the Java library, so the ignored
            // catch cannot hide a lost write.
            try {
                outputStream.close()
            } catch (e: Exception) {
            }
            arrayOfByte
        } catch (e: Exception) {
            ByteArray(0)
        }
    }

    /**
     * A null prefix yields only the millisecond count; otherwise the prefix is prepended, for
     * example "video" plus the millisecond count.
     */
    private fun makeUniqueId(prefix: String?): String {
        return if (prefix == null) System.currentTimeMillis()
            .toString() else prefix + System.currentTimeMillis()
    }

}
