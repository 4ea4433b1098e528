/*
 * Stand-in for WechatSp, which the served OpenSDK does not hold: it keeps the share app id and
 * package in the app's SharedPreferences.
 */
package com.tencent.mm.opensdk.utils

import android.content.Context
import android.content.SharedPreferences

class WechatSp private constructor(private val prefs: SharedPreferences) {

    fun putWxAppIdValue(appId: String) {
        prefs.edit().putString(KEY_APP_ID, appId).apply()
    }

    fun putWxAppPkgValue(packageName: String) {
        prefs.edit().putString(KEY_APP_PKG, packageName).apply()
    }

    fun getWxAppIdValue(): String? = prefs.getString(KEY_APP_ID, null)

    companion object {
        private const val KEY_APP_ID = "wx_app_id"
        private const val KEY_APP_PKG = "wx_app_pkg"

        fun with(context: Context): WechatSp =
            WechatSp(context.getSharedPreferences("wechat_sp", Context.MODE_PRIVATE))
    }
}
