/*
 * Root composable that holds the app's state, streams settings from a settings repository, and
 * reloads weather for the chosen city when the city, data mode, AQI flag or manual refresh counter
 * changes. Cached data is shown first, then replaced by a local or online load. A failure becomes
 * an error message whose wording depends on whether a bundle is already shown. The UI shows either
 * the settings screen or the weather screen, with callbacks that write through the repository or
 * change local state.
 */
package com.brireto.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.brireto.shared.data.WeatherRepository
import com.brireto.shared.model.DataMode
import com.brireto.shared.model.WeatherBundle
import com.brireto.shared.settings.SettingsRepository

import kotlinx.coroutines.isActive

@Composable
fun App(
    services: PlatformServices = NoopServices
) {
    val repo = remember { SettingsRepository() }
    val weather = remember { WeatherRepository() }
    // Seeded from the repository's current value so the first frame has settings before the
    // collector below runs.
    var settings by remember { mutableStateOf(repo.state.value) }
    var bundle by remember { mutableStateOf<WeatherBundle?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    // Used only as a key of the load effect, so incrementing it restarts the load even when
    // nothing else changed.
    var manualRefresh by remember { mutableStateOf(0) }

    LaunchedEffect(Unit) {
        repo.state.collect { settings = it }
    }

    // Falls back to the first city when no id matches; first() throws if the list is empty.
    val selectedCity = settings.cities.firstOrNull { it.id == settings.selectedId }
        ?: settings.cities.first()

    LaunchedEffect(selectedCity.id, settings.mode, settings.aqiEnabled, manualRefresh) {
        // Show cached data right away, then refresh it
        val cached = weather.cache(selectedCity)
        bundle = cached?.let { if (it.cachedAt == null) it.copy(cachedAt = it.generatedAt) else it }
        error = null
        // The full loading state appears only without a cached bundle; otherwise the refreshing
        // flag covers the wait.
        loading = bundle == null
        refreshing = true
        try {
            val fresh = if (settings.mode == DataMode.LOCAL) {
                weather.loadLocal(selectedCity, settings.aqiEnabled)
            } else {
                weather.loadOnline(settings.serverUrl, selectedCity, settings.aqiEnabled)
            }
            // A key change cancels this run, and these isActive checks keep a stale run from
            // overwriting the newer run's state.
            if (isActive) {
                bundle = fresh
            }
        } catch (t: Throwable) {
            if (isActive) {
                error = if (bundle == null) t.message ?: "加载失败" else "刷新失败：${t.message ?: "网络异常"}"
            }
        } finally {
            if (isActive) {
                loading = false
                refreshing = false
            }
        }
    }

    BrireToTheme(settings.theme) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            if (showSettings) {
                SettingsScreen(
                    settings,
                    { transform -> repo.update(transform) },
                    { showSettings = false },
                    weather,
                    services
                )
            } else {
                WeatherScreen(
                    settings,
                    bundle,
                    loading,
                    error,
                    { city -> repo.update { it.copy(selectedId = city.id) } },
                    { manualRefresh += 1 },
                    { showSettings = true },
                    refreshing
                )
            }
        }
    }
}
