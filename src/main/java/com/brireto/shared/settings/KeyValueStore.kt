/*
 * String key-value storage over the app's SharedPreferences (AppContext must be initialised).
 */
package com.brireto.shared.settings

import android.content.Context
import com.brireto.shared.AppContext

class KeyValueStore {
    private val prefs = AppContext.get().getSharedPreferences("brireto", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
