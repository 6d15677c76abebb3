package com.brireto.shared

import android.content.Context

/**
 * 应用级 Context 持有者，需先调用 [init]。
 */
object AppContext {
    private var application: Context? = null

    fun init(context: Context) {
        application = context.applicationContext
    }

    fun get(): Context = application ?: error("")
}
