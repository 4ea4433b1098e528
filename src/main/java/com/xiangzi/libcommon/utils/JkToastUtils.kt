/*
 * Shows short toasts from anywhere by building them on the application context, so no activity is
 * needed.
 */
package com.xiangzi.libcommon.utils

import android.view.Gravity
import android.widget.Toast
import com.xiangzi.libcommon.AppGlobals

object JkToastUtils {

    /** A short toast at the centre of the screen. */
    fun showCenterToast(msg: String) {
        val toast = Toast.makeText(AppGlobals.getApplication(), msg, Toast.LENGTH_SHORT)
        // Zero x and y offsets keep the toast exactly at the centre.
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
