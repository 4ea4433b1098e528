/*
 * Publishes the Application through AppGlobals at startup and offers a factory for the WeChat
 * OpenSDK API, built from the app id saved in WechatSp.
 */
package com.hnyf.yunsu.base

import android.app.Application
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.utils.WechatSp
import com.xiangzi.libcommon.AppGlobals

/**
 * The app's Application, named in the manifest.
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This must run before any AppGlobals read, because reading the lateinit property while it
        // is unset throws.
        AppGlobals.application = this
    }

    companion object {

        /**
         * The OpenSDK API for the app id that the share layer stored last, registered with WeChat.
         */
        fun getWxApi(): IWXAPI {
            val appId = WechatSp.with(AppGlobals.getApplication()).getWxAppIdValue()
            // A new API object is created and registered on every call, so an app id stored after
            // one call is used by the next.
            val api = WXAPIFactory.createWXAPI(AppGlobals.getApplication(), appId, false)
            api.registerApp(appId)
            return api
        }
    }
}
