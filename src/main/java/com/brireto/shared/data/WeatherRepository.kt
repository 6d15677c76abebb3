/*
 * Fetches weather bundles from a local service or from a configured online server, and stores each
 * successful bundle in a key-value cache keyed by place id. If an online fetch fails, the cached
 * bundle for that place is returned with a refreshed timestamp and an extra note; with no cached
 * bundle, the original error is rethrown. It also searches places through the Open-Meteo geocoding
 * API, and exports or imports app settings wrapped in a JSON envelope.
 */
package com.brireto.shared.data

import com.brireto.shared.appJson
import com.brireto.shared.model.AppSettings
import com.brireto.shared.model.Place
import com.brireto.shared.model.WeatherBundle
import com.brireto.shared.net.createHttpClient
import com.brireto.shared.settings.KeyValueStore
import com.brireto.shared.util.PlatformClock
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class WeatherRepository(
    private val store: KeyValueStore = KeyValueStore(),
    private val service: WeatherService = WeatherService(),
    private val http: HttpClient = createHttpClient(),
) {
    suspend fun loadLocal(place: Place, includeAir: Boolean): WeatherBundle {
        val bundle = service.load(place, includeAir)
        saveCache(bundle)
        return bundle
    }

    suspend fun loadOnline(serverUrl: String, place: Place, includeAir: Boolean): WeatherBundle {
        val base = serverUrl.trim().trimEnd('/')
        // This check sits outside the try, so a missing address fails at once instead of falling
        // back to the cache.
        if (base.isEmpty()) error("请先在设置中填写在线服务器地址")
        return try {
            val bundle = http.get("$base/v1/weather") {
                parameter("lat", place.lat)
                parameter("lon", place.lon)
                parameter("id", place.id)
                parameter("name", place.name)
                parameter("admin1", place.admin1)
                parameter("admin2", place.admin2)
                parameter("timezone", place.timezone)
                parameter("nmc", place.nmcCode)
                parameter("air", includeAir)
            }.body<WeatherBundle>()
            saveCache(bundle)
            bundle
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // Fall back to the last cached bundle, marked as stale
            val cached = cache(place) ?: throw error
            // generatedAt becomes the current time in seconds, not the time the cached data was
            // fetched.
            cached.copy(
                generatedAt = PlatformClock.nowMillis() / 1000,
                notes = cached.notes + "当前网络异常，显示上次缓存"
            )
        }
    }

    fun cache(place: Place): WeatherBundle? {
        val raw = store.get("$CACHE_PREFIX${place.id}") ?: return null
        // Cached text that is corrupt or no longer matches the model yields null instead of
        // throwing.
        return runCatching { appJson.decodeFromString(WeatherBundle.serializer(), raw) }.getOrNull()
    }

    suspend fun searchOnline(query: String): List<Place> {
        if (query.isBlank()) return emptyList()
        val response = http.get("https://geocoding-api.open-meteo.com/v1/search") {
            parameter("name", query)
            parameter("count", 10)
            parameter("language", "zh")
            parameter("format", "json")
        }.body<GeoResponse>()
        return response.results.map {
            Place(
                id = "geo:${it.id}",
                name = it.name,
                admin1 = it.admin1.orEmpty(),
                admin2 = it.admin2.orEmpty(),
                lat = it.latitude,
                lon = it.longitude,
                timezone = it.timezone,
                source = 3,
            )
        }
    }

    fun exportJson(settings: AppSettings): String {
        val root = buildJsonObject {
            put("app", "brireto")
            put("schemaVersion", 1)
            put("exportedAt", PlatformClock.nowMillis() / 1000)
            put("settings", appJson.encodeToJsonElement(AppSettings.serializer(), settings))
        }
        return root.toString()
    }

    fun importJson(text: String): AppSettings? = runCatching {
        // When the settings field yields null, this returns null from importJson itself; any parse
        // or decode exception also gives null.
        val settings = appJson.parseToJsonElement(text).asObjectField("settings") ?: return null
        appJson.decodeFromJsonElement(AppSettings.serializer(), settings)
    }.getOrNull()

    private fun saveCache(bundle: WeatherBundle) {
        // Uses the same key format as cache(), and overwrites the previous bundle for that place.
        store.put("$CACHE_PREFIX${bundle.place.id}", appJson.encodeToString(WeatherBundle.serializer(), bundle))
    }

    companion object {
        private const val CACHE_PREFIX = "cache:"
    }
}
