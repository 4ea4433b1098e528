/*
 * Passes info-level messages straight to Android's Log under the given tag.
 */
package com.xiangzi.libcommon.utils

import android.util.Log

object JkLogUtils {

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
