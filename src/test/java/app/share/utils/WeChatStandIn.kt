/*
 * Fakes an installed WeChat for Robolectric tests and collects what the share code sends to it.
 * install registers the package with its OpenSDK build metadata and two share activities;
 * nextIntent drives the main looper until an intent is started; nextRequest and appIdOf decode
 * that intent the way the receiving side would.
 */
package app.share.utils

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WeChat as these tests see it: a package in Robolectric's package manager, and the intents sent to it. */
object WeChatStandIn {

    fun install() {
        val meta = Bundle()
        // The package advertises the same OpenSDK version that the tests are built against.
        meta.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT)
        val info = PackageInfo()
        info.packageName = "com.tencent.mm"
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = "com.tencent.mm"
        info.applicationInfo!!.metaData = meta
        // its two share screens, for the saved-image shares
        info.activities = arrayOf("ShareImgUI", "ShareToTimeLineUI").map {
            ActivityInfo().apply { packageName = "com.tencent.mm"; name = "com.tencent.mm.ui.tools.$it" }
        }.toTypedArray()
        // After this, package lookups such as JkPackageUtils.checkApkExits find the package.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /** Runs the main looper until an activity intent is started, or null after [millis]. */
    fun nextIntent(millis: Long = 5000): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Idling runs everything posted to the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle()
            // a copy: the OpenSDK starts WeChat through a PendingIntent, whose intent its next send updates
            app.nextStartedActivity?.let { return Intent(it) }
            // The short sleep gives work off the main thread, such as a download, time to post its
            // result.
            Thread.sleep(10)
        }
        return null
    }

    /** The request that reached WeChat's entry activity, as WeChat reads it back. */
    fun nextRequest(millis: Long = 5000): SendMessageToWX.Req? {
        val intent = nextIntent(millis) ?: return null
        return SendMessageToWX.Req(intent.extras)
    }

    /**
     * Takes everything after the first "appid=" in the content extra; substringAfter returns the
     * whole string when the marker is missing, and a missing extra gives null.
     */
    fun appIdOf(intent: Intent): String? =
        intent.getStringExtra("_mmessage_content")?.substringAfter("appid=")
}
