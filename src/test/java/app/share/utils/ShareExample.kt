package app.share.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, left out of `mvn test`: run it with `mvn -q test -Dtest=ShareExample`.
 * Robolectric starts the app, WeChat is marked installed, and what reaches WeChat is printed.
 */
@RunWith(RobolectricTestRunner::class)
class ShareExample {

    @Test
    fun shareTextAndBitmap() {
        // Without this, the helper's install check would stop the text share and nothing would
        // reach WeChat.
        WeChatStandIn.install()

        WxShareHelper.shareTextToWx("wxExampleAppId", "com.hnyf.yunsu", "Hello from the example")
        val sent = WeChatStandIn.nextIntent()!!
        // Rebuilding the request from the intent's extras shows the message as the receiving side
        // reads it.
        val req = SendMessageToWX.Req(sent.extras)
        println("Text share reached ${sent.component?.flattenToShortString()}:")
        println("  app id ${WeChatStandIn.appIdOf(sent)}, scene ${req.scene} (0 = chat)")
        println("  text \"${(req.message.mediaObject as WXTextObject).text}\"")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        runBlocking { ShareImageCoroutine(ImageServer.picture(64, 48), activity)() }
        // The bitmap share is started from this activity, so its intent is read from the
        // activity's shadow rather than through WeChatStandIn.nextIntent.
        val image = shadowOf(activity).nextStartedActivity
        val uri = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        println("Bitmap share reached ${image.component?.flattenToShortString()}:")
        println("  ${image.action} ${image.type} $uri")
    }
}
