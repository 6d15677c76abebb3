package com.brireto.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brireto.shared.AppContext
import com.brireto.shared.city.CityCatalog
import com.brireto.shared.data.WeatherRepository
import com.brireto.shared.model.AppSettings
import com.brireto.shared.model.DataMode
import com.brireto.shared.model.Place
import com.brireto.shared.model.TempUnit
import com.brireto.shared.model.WindUnit
import com.brireto.shared.settings.SettingsRepository
import com.brireto.shared.util.Units
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The app's jobs, run from the real MainActivity against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1300dp")
class AppJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val beijing = AppSettings().cities.first()
    private val shanghai = CityCatalog.search("上海").first()

    private fun launch(settings: AppSettings? = null, upstream: String = StandIn.url): ActivityScenario<MainActivity> {
        StandIn.use(upstream)
        AppContext.init(ApplicationProvider.getApplicationContext())
        settings?.let { s -> SettingsRepository().update { s } }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(30_000) { shown(text) }

    private fun click(text: String, index: Int = 0) =
        compose.onAllNodes(hasText(text) and hasClickAction() and !hasSetTextAction())[index].performClick()

    // Sets the screen's one text field through its semantics, as the keyboard's input would.
    private fun type(text: String) =
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    private val sheet = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))

    // Robolectric never draws a dialog's window, so the dialog's Compose layout would stay pending
    // and the test would never see it idle. While a dialog is open the test steps the clock itself
    // and draws the dialog after each frame, as a device does.
    private fun settleDialog() {
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
        val window = ShadowDialog.getLatestDialog()?.window ?: return
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            window.decorView.draw(sheet)
            compose.mainClock.advanceTimeByFrame()
        }
        shadowOf(Looper.getMainLooper()).idle()
        window.decorView.draw(sheet)
    }

    private fun stored() = SettingsRepository().state.value

    private fun cached(place: Place = beijing) = WeatherRepository().cache(place)

    @Test
    fun launchLoadsTheSelectedCityAndShowsItsWeather() {
        launch()
        waitFor("更新于")
        listOf("北京", "体感", "气压", "空气质量", "48 小时预报", "7 天预报").forEach { assertTrue(it, shown(it)) }
        assertNotNull(cached()?.current)
    }

    @Test
    fun refreshLoadsAgainAfterAFailedFirstLoad() {
        val port = StandIn.freePort()
        launch(upstream = "http://127.0.0.1:$port")
        compose.waitUntil(30_000) { !shown("加载中…") && !shown("刷新中…") }
        assertTrue(shown("$port"))
        assertTrue(!shown("更新于"))
        StandIn.start(port)
        click("刷新")
        waitFor("更新于")
    }

    @Test
    fun tappingAnotherCitySelectsAndLoadsIt() {
        launch(AppSettings(cities = listOf(beijing, shanghai), mode = DataMode.ONLINE))
        waitFor("更新于")
        click("上海")
        compose.waitUntil(30_000) { cached(shanghai) != null }
        assertEquals(shanghai.id, stored().selectedId)
    }

    @Test
    fun aPlaceWithoutAnNmcStationGetsItsOwnMessage() {
        launch(AppSettings(cities = listOf(shanghai), selectedId = shanghai.id))
        waitFor("该地区没有中央气象台站点，暂不支持")
    }

    @Test
    fun onlineModeNeedsTheServerUrlThenLoadsFromIt() {
        launch(AppSettings(mode = DataMode.ONLINE, serverUrl = ""))
        waitFor("请先在设置中填写在线服务器地址")
        click("设置")
        type(StandIn.url)
        click("‹")
        click("刷新")
        waitFor("更新于")
        assertEquals(StandIn.url, stored().serverUrl)
    }

    @Test
    fun citiesAreFoundInTheCatalogAddedOnceAndLocated() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        launch()
        click("设置")
        fun search(query: String) {
            compose.waitForIdle()
            compose.mainClock.autoAdvance = false
            click("＋ 添加城市")
            settleDialog()
            type(query)
            settleDialog()
        }
        fun pick(text: String) {
            click(text)
            settleDialog()
            compose.mainClock.autoAdvance = true
        }
        search("上海")
        pick("上海")
        search("上海")
        assertTrue(shown("（已添加）"))
        pick("上海")
        search("Kyoto")
        pick("将「Kyoto」加入列表？")
        compose.waitUntil(10_000) { shown("3 / 10") }
        search("")
        click("Use my location")
        settleDialog()
        assertTrue(shown("无法获取当前位置，请检查定位权限"))
        val manager = ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.96
            longitude = 116.30
            time = 1
        })
        pick("Use my location")
        waitFor("4 / 10")
        val settings = stored()
        assertEquals(listOf("北京", "上海", "Kyoto", "海淀"), settings.cities.map { it.name })
        assertEquals(settings.cities.last().id, settings.selectedId)
    }

    @Test
    fun aFullListTakesNoMoreCities() {
        val ten = CityCatalog.all.take(10)
        launch(AppSettings(cities = ten, selectedId = ten[0].id))
        click("设置")
        compose.onNode(hasText("＋ 添加城市") and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun citiesMoveGetSelectedAndAreDeletedButNeverTheLast() {
        val haidian = CityCatalog.search("海淀").first()
        launch(AppSettings(cities = listOf(beijing, shanghai, haidian)))
        click("设置")
        click("↓", 0)
        assertEquals(listOf(shanghai, beijing, haidian), stored().cities)
        click("↑", 2)
        assertEquals(listOf(shanghai, haidian, beijing), stored().cities)
        click("选中", 1)
        assertEquals(haidian.id, stored().selectedId)
        click("删除", 1)
        assertEquals(listOf(shanghai, beijing), stored().cities)
        assertEquals(shanghai.id, stored().selectedId)
        click("删除", 0)
        assertEquals(listOf(beijing), stored().cities)
        compose.onNodeWithText("删除").assertIsNotEnabled()
    }

    @Test
    fun unitSettingsChangeWhatTheWeatherScreenShows() {
        launch()
        waitFor("更新于")
        click("设置")
        click("华氏 °F")
        click("米/秒")
        // The two switches: 24-hour clock, then air quality.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        click("‹")
        compose.waitUntil(30_000) { shown("刷新") && !shown("刷新中…") }
        val current = cached()!!.current!!
        assertTrue(shown(Units.temperature(current.temperature, TempUnit.F)))
        assertTrue(shown(Units.wind(current.windSpeed, WindUnit.MS)))
        assertTrue(!shown("空气质量"))
        assertTrue(shown("AM") || shown("PM"))
    }

    @Test
    fun eachThemePaintsItsBackground() {
        val scenario = launch()
        click("设置")
        fun background(chip: String): Int {
            click(chip)
            compose.waitForIdle()
            var pixel = 0
            scenario.onActivity {
                val view = it.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                pixel = bitmap.getPixel(2, view.height - 2)
            }
            return pixel
        }
        assertEquals(0xFF121212.toInt(), background("深色"))
        assertEquals(0xFF000000.toInt(), background("纯黑"))
        assertEquals(0xFFF4F5F7.toInt(), background("浅色"))
        assertEquals(0xFFF4F5F7.toInt(), background("跟随系统"))
    }

    @Test
    fun settingsAreExportedAndImportedThroughTheDocumentPickers() {
        lateinit var activity: MainActivity
        launch().onActivity { activity = it }
        click("设置")
        fun pick(button: String, answer: Uri) {
            click(button)
            compose.waitForIdle()
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(answer))
        }
        val file = ByteArrayOutputStream()
        val target = Uri.parse("content://backups/brireto-settings.json")
        shadowOf(activity.contentResolver).registerOutputStream(target, file)
        pick("备份设置", target)
        waitFor("已导出")
        click("华氏 °F")
        assertEquals(TempUnit.F, stored().tempUnit)
        shadowOf(activity.contentResolver).registerInputStream(target, ByteArrayInputStream(file.toByteArray()))
        pick("恢复设置", target)
        waitFor("已恢复")
        assertEquals(AppSettings(), stored())
    }

    @Test
    fun settingsAndTheCacheSurviveARestart() {
        val scenario = launch()
        waitFor("更新于")
        click("设置")
        click("华氏 °F")
        click("‹")
        scenario.close()
        launch(upstream = "http://127.0.0.1:${StandIn.freePort()}")
        waitFor("刷新失败：")
        assertTrue(shown("缓存于"))
        assertTrue(shown(Units.temperature(cached()!!.current!!.temperature, TempUnit.F)))
    }
}
