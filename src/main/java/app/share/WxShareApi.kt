/*
 * Declares the share entry points as one interface: plain text, an image named by URL, a bitmap
 * already in memory, a video link, a webpage link and a mini-program card. Every kind except the
 * mini program comes as a pair, one name ending in Pyq and one in Wx, and both take the same
 * parameters.
 */
package app.share

import android.graphics.Bitmap

/**
 * WeChat share calls. Each one takes the app id and package to share under, then what is shared.
 */
interface WxShareApi {

    fun shareTextToWxPyq(shareWxAppId: String, shareWxPackageName: String, shareContent: String)

    fun shareTextToWx(shareWxAppId: String, shareWxPackageName: String, shareContent: String)

    /**
     * shareImageUrl points at an image to be fetched, while the Bitmap calls below take pixels
     * already in memory.
     */
    fun shareImageToWxPyq(shareWxAppId: String, shareWxPackageName: String, shareImageUrl: String)

    fun shareImageToWx(shareWxAppId: String, shareWxPackageName: String, shareImageUrl: String)

    fun shareBitmapToWxPyq(shareWxAppId: String, shareWxPackageName: String, bitmap: Bitmap)

    fun shareBitmapToWx(shareWxAppId: String, shareWxPackageName: String, bitmap: Bitmap)

    /**
     * The video and webpage pairs take the same four fields after the app id and package; only the
     * name of the first URL differs.
     */
    fun shareVideoToWx(
        shareWxAppId: String, shareWxPackageName: String,
        shareTitle: String,
        shareContent: String,
        shareThumbUrl: String,
        shareUrl: String
    )

    fun shareVideoToWxPyq(
        shareWxAppId: String, shareWxPackageName: String,
        shareTitle: String,
        shareContent: String,
        shareThumbUrl: String,
        shareUrl: String
    )

    fun shareWebpageToWxPyq(
        shareWxAppId: String, shareWxPackageName: String,
        shareTitle: String,
        shareContent: String,
        shareImageUrl: String,
        shareUrl: String
    )

    fun shareWebpageToWx(
        shareWxAppId: String, shareWxPackageName: String,
        shareTitle: String,
        shareContent: String,
        shareImageUrl: String,
        shareUrl: String
    )

    /**
     * This is the only call with no Pyq twin; on top of the webpage fields it takes the mini
     * program's id and page path.
     */
    fun shareMiniProgram(
        shareWxAppId: String,
        shareWxPackageName: String,
        miniProgramId: String,
        miniPath: String,
        shareTitle: String,
        shareContent: String,
        shareImageUrl: String,
        shareUrl: String
    )
}
