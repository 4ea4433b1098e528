/*
 * Same shape as PyqShareCallback but a separate type, so the chat and timeline coroutines each
 * take their own.
 */
package app.share.utils

import android.app.Activity

/**
 * Handed in by the caller of [WeChatShareCoroutine]: the activity that starts the share screen.
 */
interface WeChatShareCallback {
    val activity: Activity
}
