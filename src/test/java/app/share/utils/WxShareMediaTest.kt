package app.share.utils

import android.graphics.BitmapFactory
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneTimeline
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WxShareMediaTest {

    /**
     * Each test gets a fresh server, started in setUp and stopped in tearDown, so its port changes
     * every time.
     */
    private lateinit var server: ImageServer

    @Before
    fun setUp() {
        WeChatStandIn.install()
        server = ImageServer()
    }

    @After
    fun tearDown() = server.close()

    private fun sent(): SendMessageToWX.Req = WeChatStandIn.nextRequest()!!

    private fun assertImage(req: SendMessageToWX.Req, width: Int, height: Int) {
        val data = (req.message.mediaObject as WXImageObject).imageData
        // Decoding imageData and checking its size shows that the whole image was sent, not only
        // its thumbnail.
        val image = BitmapFactory.decodeByteArray(data, 0, data.size)
        assertEquals(width, image.width)
        assertEquals(height, image.height)
        // The thumbnail must exist and be between 1 and 32767 bytes.
        assertTrue(req.message.thumbData.size in 1..32767)
    }

    private fun assertCard(req: SendMessageToWX.Req, scene: Int) {
        assertEquals(scene, req.scene)
        assertEquals("title", req.message.title)
        assertEquals("words", req.message.description)
        assertTrue(req.message.thumbData.size in 1..32767)
    }

    @Test
    fun imageFromUrlGoesToChatAndTimeline() {
        WxShareHelper.shareImageToWx("wxApp", "com.example", server.imageUrl)
        val chat = sent()
        WxShareHelper.shareImageToWxPyq("wxApp", "com.example", server.imageUrl)
        val timeline = sent()
        assertEquals(WXSceneSession, chat.scene)
        // Expecting WIDTH by HEIGHT, 40 by 30, shows that the downloaded image is sent at its own
        // size.
        assertImage(chat, ImageServer.WIDTH, ImageServer.HEIGHT)
        assertEquals(WXSceneTimeline, timeline.scene)
        assertImage(timeline, ImageServer.WIDTH, ImageServer.HEIGHT)
    }

    @Test
    fun imageUrlThatFailsSendsNothing() {
        WxShareHelper.shareImageToWx("wxApp", "com.example", server.missingUrl)
        // A 404 for the shared image itself stops the share, so no intent arrives within one
        // second.
        assertNull(WeChatStandIn.nextIntent(1000))
    }

    @Test
    fun localBitmapGoesToChatAndTimeline() {
        val chatBitmap = ImageServer.picture(20, 10)
        WxShareHelper.shareBitmapToWx("wxApp", "com.example", chatBitmap)
        val chat = sent()
        WxShareHelper.shareBitmapToWxPyq("wxApp", "com.example", ImageServer.picture(12, 8))
        val timeline = sent()
        assertEquals(WXSceneSession, chat.scene)
        assertImage(chat, 20, 10)
        // The caller's bitmap is recycled after the share, so callers must not draw or reuse it
        // afterwards.
        assertTrue(chatBitmap.isRecycled)
        assertEquals(WXSceneTimeline, timeline.scene)
        assertImage(timeline, 12, 8)
    }

    @Test
    fun videoLinkGoesToChatAndTimeline() {
        WxShareHelper.shareVideoToWx("wxApp", "com.example", "title", "words", server.imageUrl, "http://v.example/chat")
        val chat = sent()
        // Each scene gets a distinct video URL, which shows that each request carries its own
        // call's link.
        WxShareHelper.shareVideoToWxPyq("wxApp", "com.example", "title", "words", server.imageUrl, "http://v.example/pyq")
        val timeline = sent()
        assertCard(chat, WXSceneSession)
        assertEquals("http://v.example/chat", (chat.message.mediaObject as WXVideoObject).videoUrl)
        assertCard(timeline, WXSceneTimeline)
        assertEquals("http://v.example/pyq", (timeline.message.mediaObject as WXVideoObject).videoUrl)
    }

    @Test
    fun webPageGoesToChatAndTimeline() {
        WxShareHelper.shareWebpageToWx("wxApp", "com.example", "title", "words", server.imageUrl, "http://w.example/chat")
        val chat = sent()
        WxShareHelper.shareWebpageToWxPyq("wxApp", "com.example", "title", "words", server.imageUrl, "http://w.example/pyq")
        val timeline = sent()
        assertCard(chat, WXSceneSession)
        assertEquals("http://w.example/chat", (chat.message.mediaObject as WXWebpageObject).webpageUrl)
        assertCard(timeline, WXSceneTimeline)
        assertEquals("http://w.example/pyq", (timeline.message.mediaObject as WXWebpageObject).webpageUrl)
    }

    @Test
    fun miniProgramCardGoesToChat() {
        WxShareHelper.shareMiniProgram(
            "wxApp", "com.example", "gh_mini", "pages/index?id=1", "title", "words", server.imageUrl, "http://m.example"
        )
        val req = sent()
        // The mini-program card goes to the chat scene; this call has no timeline form.
        assertCard(req, WXSceneSession)
        val card = req.message.mediaObject as WXMiniProgramObject
        // the OpenSDK hands WeChat the user name and page path in its own forms
        assertEquals("gh_mini@app", card.userName)
        assertEquals("pages/index.html?id=1", card.path)
        assertEquals("http://m.example", card.webpageUrl)
        assertEquals(0, card.miniprogramType)
    }

    @Test
    fun thumbnailUrlThatFailsIsSentWithoutThumbnail() {
        // Unlike the image share above, a failed thumbnail download does not stop a webpage card;
        // the card is sent with thumbData left null.
        WxShareHelper.shareWebpageToWx("wxApp", "com.example", "title", "words", server.missingUrl, "http://w.example")
        val req = sent()
        assertEquals("http://w.example", (req.message.mediaObject as WXWebpageObject).webpageUrl)
        assertNull(req.message.thumbData)
    }
}
