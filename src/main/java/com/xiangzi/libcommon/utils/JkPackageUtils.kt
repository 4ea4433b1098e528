/*
 * Tells whether an app is installed by asking the package manager for its record: a found record
 * gives true and NameNotFoundException gives false.
 */
package com.xiangzi.libcommon.utils

import android.content.pm.PackageManager
import com.xiangzi.libcommon.AppGlobals

object JkPackageUtils {

    /** True when the package is installed. */
    fun checkApkExits(packageName: String): Boolean {
        return try {
            // Flags 0 asks for no extra detail; only whether the lookup throws matters.
            AppGlobals.getApplication().packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
