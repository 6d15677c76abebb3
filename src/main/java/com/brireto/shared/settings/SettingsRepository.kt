/*
 * Keeps the app settings as one observable AppSettings value. It is read from the key-value store
 * once, as JSON, when the repository is built. Each update transforms the current value, publishes
 * it to subscribers and writes it back under the same key.
 */
package com.brireto.shared.settings

import com.brireto.shared.appJson
import com.brireto.shared.model.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 设置是单一事实来源：写入即持久化，界面订阅即生效。
 */
class SettingsRepository(private val store: KeyValueStore = KeyValueStore()) {

    private val _state = MutableStateFlow(load())
    val state: StateFlow<AppSettings> = _state

    fun update(block: (AppSettings) -> AppSettings) {
        // The transform receives the latest published value, and the new state is published before
        // the store write.
        val next = block(_state.value)
        _state.value = next
        store.put(KEY, appJson.encodeToString(AppSettings.serializer(), next))
    }

    private fun load(): AppSettings {
        // A missing entry and JSON that fails to decode both yield default AppSettings.
        val raw = store.get(KEY) ?: return AppSettings()
        return runCatching {
            appJson.decodeFromString(AppSettings.serializer(), raw)
        }.getOrDefault(AppSettings())
    }

    companion object {
        private const val KEY = "settings"
    }
}
