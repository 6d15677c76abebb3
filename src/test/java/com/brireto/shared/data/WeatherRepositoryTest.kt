/*
 * Tests WeatherRepository under Robolectric along three paths: online place search, online loading
 * with a fallback to cached data, and a round trip of settings through export and import. Each
 * repository comes from repository(), which passes an upstream address to StandIn before
 * constructing it, so that address is set before the repository exists.
 */
package com.brireto.shared.data

import androidx.test.core.app.ApplicationProvider
import com.brireto.app.StandIn
import com.brireto.shared.AppContext
import com.brireto.shared.model.AppSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherRepositoryTest {
    private val beijing = AppSettings().cities.first()
    private val deadServer = "http://127.0.0.1:${StandIn.freePort()}"

    @Before
    fun init() = AppContext.init(ApplicationProvider.getApplicationContext())

    private fun repository(upstream: String = StandIn.url): WeatherRepository {
        StandIn.use(upstream)
        return WeatherRepository()
    }

    @Test
    fun onlineSearchTurnsGeocodingResultsIntoPlaces() = runBlocking {
        val place = repository().searchOnline("东京").single()
        assertEquals("东京", place.name)
        assertEquals("东京都", place.admin1)
        assertTrue(place.id.startsWith("geo:"))
        assertEquals(3, place.source)
        assertEquals(35.6895, place.lat, 1e-9)
        assertEquals(emptyList<Any>(), repository().searchOnline("  "))
    }

    @Test
    fun onlineLoadFailsWithoutAddressAndFallsBackToTheCache() = runBlocking {
        val message = runCatching { repository().loadOnline(" ", beijing, true) }.exceptionOrNull()?.message
        assertEquals("请先在设置中填写在线服务器地址", message)
        // This failure has to come before the successful load just below it. After a load of the
        // same city has succeeded, the same dead address answers from cache instead of throwing.
        assertTrue(runCatching { repository(deadServer).loadOnline(deadServer, beijing, true) }.isFailure)
        // A trailing slash on the address is accepted. fresh and stale come from separate
        // repository objects, yet stale repeats fresh's current data, so the cached data outlives
        // one repository.
        val fresh = repository().loadOnline(StandIn.url + "/", beijing, true)
        val stale = repository(deadServer).loadOnline(deadServer, beijing, true)
        assertEquals(fresh.current, stale.current)
        assertEquals(fresh.notes + "当前网络异常，显示上次缓存", stale.notes)
    }

    @Test
    fun importTakesOnlyAnExportedSettingsFile() {
        val repository = repository()
        val settings = AppSettings(serverUrl = "http://example.test", hour24 = false)
        assertEquals(settings, repository.importJson(repository.exportJson(settings)))
        // Import gives null for text that is not JSON, for JSON without a settings object, and for
        // settings whose cities field has the wrong type.
        assertNull(repository.importJson("not json"))
        assertNull(repository.importJson("{\"app\":\"brireto\"}"))
        assertNull(repository.importJson("{\"settings\":{\"cities\":3}}"))
    }
}
