/*
 * Checks the saved-file share path. A bitmap is written to the cache, offered through the app's
 * FileProvider as a content URI, and sent with ACTION_SEND either straight to one of WeChat's two
 * share screens or, when WeChat is missing, through the system chooser. Each coroutine runs to
 * completion inside runBlocking, then its intents are taken in start order from the test
 * activity's shadow, and every shared URI is read back to prove the image arrived whole.
 */
package app.share.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavedImageShareTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: Activity
    /**
     * The callbacks read screen through a getter because screen is only assigned in setUp, after
     * these fields are built; a plain initializer would throw on the unset lateinit.
     */
    private val chatCallback = object : WeChatShareCallback {
        override val activity get() = screen
    }
    private val timelineCallback = object : PyqShareCallback {
        override val activity get() = screen
    }

    @Before
    fun setUp() {
        screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With activity checking on, starting an intent that nothing resolves throws, so an intent
        // aimed at an uninstalled screen fails the test instead of vanishing.
        shadowOf(app).checkActivities(true)
        // FileProvider keeps each authority's folders for the process; Robolectric gives each test new ones
        val folders = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (folders.get(null) as HashMap<*, *>).clear()
    }

    // Android adds the read grant to each intent that sends a stream, so every flag check expects it
    private fun started(): Intent = shadowOf(screen).nextStartedActivity

    /** The shared URI names the app's FileProvider, and reading it back gives the bitmap's image. */
    private fun assertSharedImage(intent: Intent, width: Int, height: Int) {
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.hnyf.yunsu.ykkd_file_provider", uri.authority)
        // Opening the URI through the content resolver proves that the FileProvider maps it back
        // to a readable file.
        val image = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        // Only the size is compared, because JPEG encoding may change pixel values but keeps width
        // and height.
        assertEquals(width, image.width)
        assertEquals(height, image.height)
    }

    private fun assertWeChatScreen(intent: Intent, screenName: String, flags: Int) {
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.$screenName"), intent.component)
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/*", intent.type)
        // Flags must match exactly; for example, the chat case passes 0 and so accepts nothing but
        // the read grant.
        assertEquals(flags or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun savedImageGoesToWeChatsChatScreen() {
        WeChatStandIn.install()
        // The two shares use different sizes, 20 by 10 and 12 by 8, so each file can be matched to
        // its own call.
        runBlocking { ShareImageCoroutine(ImageServer.picture(20, 10), screen)() }
        val first = started()
        runBlocking { WeChatShareCoroutine(chatCallback, ImageServer.picture(12, 8))() }
        val second = started()
        assertWeChatScreen(first, "ShareImgUI", 0)
        assertSharedImage(first, 20, 10)
        assertWeChatScreen(second, "ShareImgUI", 0)
        assertSharedImage(second, 12, 8)
    }

    @Test
    fun savedImageGoesToWeChatsTimelineScreen() {
        WeChatStandIn.install()
        // Timeline shares are expected to add FLAG_ACTIVITY_NEW_TASK, which direct chat shares do
        // not.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        runBlocking { ShareImagePyqCoroutine(ImageServer.picture(20, 10), screen)() }
        val first = started()
        runBlocking { PyqShareCoroutine(timelineCallback, ImageServer.picture(12, 8))() }
        val second = started()
        assertWeChatScreen(first, "ShareToTimeLineUI", flags)
        assertSharedImage(first, 20, 10)
        assertWeChatScreen(second, "ShareToTimeLineUI", flags)
        assertSharedImage(second, 12, 8)
    }

    @Test
    fun withoutWeChatEachShareOpensTheChooser() {
        val systemChooser = ResolveInfo()
        systemChooser.activityInfo = ActivityInfo().apply { packageName = "android"; name = "ChooserActivity" }
        // With WeChat not installed, this entry lets the chooser resolve so that checkActivities
        // does not make it throw.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), systemChooser)
        runBlocking {
            ShareImageCoroutine(ImageServer.picture(20, 10), screen)()
            WeChatShareCoroutine(chatCallback, ImageServer.picture(20, 10))()
            ShareImagePyqCoroutine(ImageServer.picture(20, 10), screen)()
            PyqShareCoroutine(timelineCallback, ImageServer.picture(20, 10))()
        }
        repeat(4) {
            val chooser = started()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("分享", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            // The inner send carries the new-task flag for chat and timeline alike, unlike the
            // direct WeChat chat intent.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags)
            assertSharedImage(send, 20, 10)
        }
    }

    @Test
    fun bitmapIsSavedToAFileThatHoldsIt() {
        val file = runBlocking { SaveBitmapCoroutine(ImageServer.picture(20, 10))() }!!
        // The file must sit directly in the share_images cache folder, the one BitmapFileSaver
        // also writes to.
        assertEquals(File(app.cacheDir, "share_images"), file.parentFile)
        val image = BitmapFactory.decodeFile(file.path)
        assertEquals(20, image.width)
        assertEquals(10, image.height)
    }

    @Test
    fun aBitmapThatCannotBeSavedIsNotShared() {
        WeChatStandIn.install()
        // A plain file in place of the folder makes saving fail, so the save must return null and
        // the share must start nothing, not even a chooser.
        assertTrue(File(app.cacheDir, "share_images").createNewFile()) // a file where the folder goes
        assertNull(runBlocking { SavePyqBitmapCoroutine(ImageServer.picture(20, 10))() })
        runBlocking { ShareImageCoroutine(ImageServer.picture(20, 10), screen)() }
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
