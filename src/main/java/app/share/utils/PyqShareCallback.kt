/*
 * The tests implement this with a getter, so each read returns the current test's activity.
 */
package app.share.utils

import android.app.Activity

/**
 * Handed in by the caller of [PyqShareCoroutine]: the activity that starts the share screen.
 */
interface PyqShareCallback {
    val activity: Activity
}
