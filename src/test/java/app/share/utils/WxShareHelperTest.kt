package app.share.utils

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WxShareHelperTest {

    @Test
    fun textGoesToChatAndTimelineUnderTheCallersAppId() {
        WeChatStandIn.install()
        WxShareHelper.shareTextToWx("wxChatApp", "com.example.chat", "hello chat")
        // Each send is collected before the next call, so the two intents cannot be confused.
        val chat = WeChatStandIn.nextIntent()!!
        // A second app id and package show that each call sends under its own id.
        WxShareHelper.shareTextToWxPyq("wxTimelineApp", "com.example.pyq", "hello timeline")
        val timeline = WeChatStandIn.nextIntent()!!

        val chatReq = SendMessageToWX.Req(chat.extras)
        assertEquals("wxChatApp", WeChatStandIn.appIdOf(chat))
        assertEquals(SendMessageToWX.Req.WXSceneSession, chatReq.scene)
        assertEquals("hello chat", (chatReq.message.mediaObject as WXTextObject).text)
        // For a chat text share, the description is expected to repeat the text as well.
        assertEquals("hello chat", chatReq.message.description)

        val timelineReq = SendMessageToWX.Req(timeline.extras)
        assertEquals("wxTimelineApp", WeChatStandIn.appIdOf(timeline))
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timelineReq.scene)
        assertEquals("hello timeline", (timelineReq.message.mediaObject as WXTextObject).text)
    }

    @Test
    fun withoutWeChatEveryShareTellsTheUserAndSendsNothing() {
        val h = WxShareHelper
        h.shareTextToWx("wx", "p", "text")
        h.shareTextToWxPyq("wx", "p", "text")
        h.shareImageToWx("wx", "p", "http://127.0.0.1:9/a.png")
        h.shareImageToWxPyq("wx", "p", "http://127.0.0.1:9/a.png")
        h.shareBitmapToWx("wx", "p", ImageServer.picture(4, 4))
        h.shareBitmapToWxPyq("wx", "p", ImageServer.picture(4, 4))
        h.shareVideoToWx("wx", "p", "t", "d", "http://127.0.0.1:9/a.png", "http://v")
        h.shareVideoToWxPyq("wx", "p", "t", "d", "http://127.0.0.1:9/a.png", "http://v")
        h.shareWebpageToWx("wx", "p", "t", "d", "http://127.0.0.1:9/a.png", "http://w")
        h.shareWebpageToWxPyq("wx", "p", "t", "d", "http://127.0.0.1:9/a.png", "http://w")
        h.shareMiniProgram("wx", "p", "gh", "pages/a", "t", "d", "http://127.0.0.1:9/a.png", "http://m")
        // Eleven toasts means one for each of the eleven calls above, whatever each one shares.
        assertEquals(11, ShadowToast.shownToastCount())
        // Only the latest toast's text is checked; it must be the helper's fixed message.
        assertEquals("没有安装微信!", ShadowToast.getTextOfLatestToast())
        // Waiting 500 ms with no intent confirms that nothing was sent after the toasts.
        assertNull(WeChatStandIn.nextIntent(500))
    }
}
