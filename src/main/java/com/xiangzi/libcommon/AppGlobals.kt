/*
 * Holds the single Application reference that the utilities use to reach context services.
 */
package com.xiangzi.libcommon

import android.app.Application

/**
 * The app's Application, set by MyApplication when it starts. Read as [application] or
 * [getApplication]; the property's JVM getter is renamed so that both can stand.
 */
object AppGlobals {

    /**
     * Because it is lateinit, any read before MyApplication.onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    @get:JvmName("application")
    lateinit var application: Application

    fun getApplication(): Application = application
}
