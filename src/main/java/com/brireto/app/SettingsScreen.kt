/*
 * Renders the settings screen as one scrolling column of titled sections, and never changes
 * settings itself. Every control passes a transform of type (AppSettings) -> AppSettings to
 * onChange, so the caller applies it to its current state rather than to the settings snapshot
 * this call received. The settings argument is only read to pick selected chips, visible fields
 * and enabled buttons. Local state is limited to the add-city dialog flag, an export message
 * holder and a coroutine scope. The last two go to exportAndImportSection along with repository
 * and services.
 */
package com.brireto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brireto.shared.data.WeatherRepository
import com.brireto.shared.model.AppSettings
import com.brireto.shared.model.DataMode
import com.brireto.shared.model.Place
import com.brireto.shared.model.TempUnit
import com.brireto.shared.model.ThemeMode
import com.brireto.shared.model.WindUnit

/**
 * 设置页。数据模式开关（直连上游 / 在线服务器）+ 服务器 URL 输入。
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    onChange: ((AppSettings) -> AppSettings) -> Unit,
    onBack: () -> Unit,
    repository: WeatherRepository,
    services: PlatformServices,
) {
    // Decides whether AddCityDialog is composed below the column; remember keeps the flag across
    // recompositions but not after SettingsScreen leaves composition.
    var addDialogOpen by remember { mutableStateOf(false) }
    // Held as a MutableState object rather than read through a by delegate, so the holder itself
    // can be passed to exportAndImportSection; it starts as an empty string.
    val exportMsg = remember { mutableStateOf("") }
    // Scope tied to this composition and handed to exportAndImportSection; coroutines launched in
    // it are cancelled when SettingsScreen leaves composition.
    val scope = rememberCoroutineScope()

    // background comes before verticalScroll, so it fills the whole screen, while padding comes
    // after it and so applies to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶部导航行
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("‹") }
            Text("设置", fontSize = 18.sp, fontWeight = FontWeight.Medium)
        }

        Section("数据模式") {
            Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            ) {
                // The two chips act as a radio pair: selection compares against mode, and a click
                // copies the current settings with only mode replaced.
                FilterChip(
                    selected = settings.mode == DataMode.LOCAL,
                    onClick = { onChange { s -> s.copy(mode = DataMode.LOCAL) } },
                    label = { Text("本地") },
                )
                FilterChip(
                    selected = settings.mode == DataMode.ONLINE,
                    onClick = { onChange { s -> s.copy(mode = DataMode.ONLINE) } },
                    label = { Text("在线服务器") },
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                if (settings.mode == DataMode.LOCAL)
                    "直接从上游获取并在此设备上归一化，不需要自建服务器。"
                else
                    "通过在线服务器获取，适合老设备、弱网或不想直连上游的场景。",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                fontSize = 11.sp,
            )
            // Switching to LOCAL hides this field but does not clear serverUrl, because the mode
            // chips copy every other field, so the old URL reappears when ONLINE is chosen again.
            if (settings.mode == DataMode.ONLINE) {
                Spacer(Modifier.height(10.dp))
                // Each keystroke sends a transform that stores the full new text in serverUrl;
                // nothing here trims or validates it, so an empty or partial URL is saved as
                // typed.
                OutlinedTextField(
                    value = settings.serverUrl,
                    onValueChange = { s -> onChange { st -> st.copy(serverUrl = s) } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("服务器 URL") },
                    singleLine = true,
                )
            }
        }

        Section("城市管理") {
            // i is the row's position in cities and is what the move helpers receive; the row
            // whose id equals selectedId is drawn in medium weight.
            settings.cities.forEachIndexed { i, c ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            c.displayName,
                            fontSize = 14.sp,
                            fontWeight = if (c.id == settings.selectedId) FontWeight.Medium else FontWeight.Normal,
                        )
                        Text(
                            levelText(c.level),
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                            fontSize = 10.sp,
                        )
                    }
                    // Up is disabled on the first row and down on the last, so the move helpers
                    // are only called for a row that has a neighbour in that direction; with 3
                    // cities, row 0 offers only down and row 2 only up.
                    TextButton(onClick = { moveCityUp(onChange, i) }, enabled = i > 0) { Text("↑") }
                    TextButton(onClick = { moveCityDown(onChange, i) }, enabled = i < settings.cities.size - 1) { Text("↓") }
                    // Delete is disabled while one city remains, so this screen cannot empty the
                    // list; select has no guard and is offered even on the already selected city.
                    TextButton(onClick = { removeCity(onChange, c) }, enabled = settings.cities.size > 1) { Text("删除") }
                    TextButton(onClick = { selectCity(onChange, c) }) { Text("选中") }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
            }
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The limit of 10 is checked here against the rendered list, and checked again in
                // onPick against the list current at pick time.
                OutlinedButton(
                    onClick = { addDialogOpen = true },
                    enabled = settings.cities.size < 10,
                ) { Text("＋ 添加城市") }
                Text("${settings.cities.size} / 10", modifier = Modifier.padding(top = 12.dp), fontSize = 12.sp)
            }
        }

        Section("单位与显示") {
            Text("温度", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Positional arguments are selected and onClick; the click replaces only tempUnit,
                // and the same pattern follows for the four wind units.
                FilterChip(settings.tempUnit == TempUnit.C, { onChange { s -> s.copy(tempUnit = TempUnit.C) } }, label = { Text("摄氏 °C") })
                FilterChip(settings.tempUnit == TempUnit.F, { onChange { s -> s.copy(tempUnit = TempUnit.F) } }, label = { Text("华氏 °F") })
            }
            Spacer(Modifier.height(10.dp))
            Text("风速", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(settings.windUnit == WindUnit.KMH, { onChange { s -> s.copy(windUnit = WindUnit.KMH) } }, label = { Text("公里/时") })
                FilterChip(settings.windUnit == WindUnit.MS, { onChange { s -> s.copy(windUnit = WindUnit.MS) } }, label = { Text("米/秒") })
                FilterChip(settings.windUnit == WindUnit.MPH, { onChange { s -> s.copy(windUnit = WindUnit.MPH) } }, label = { Text("英里/时") })
                FilterChip(settings.windUnit == WindUnit.LEVEL, { onChange { s -> s.copy(windUnit = WindUnit.LEVEL) } }, label = { Text("蒲福风级") })
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("24 小时制", modifier = Modifier.weight(1f), fontSize = 13.sp)
                // The Switch reports its new checked value, which is written into hour24 as is
                // rather than flipping the previous value.
                Switch(settings.hour24, { s -> onChange { st -> st.copy(hour24 = s) } })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("显示空气质量", modifier = Modifier.weight(1f), fontSize = 13.sp)
                Switch(settings.aqiEnabled, { s -> onChange { st -> st.copy(aqiEnabled = s) } })
            }
        }

        Section("主题") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each ThemeChip gets a label, whether theme currently matches, and a click
                // transform that replaces only theme.
                ThemeChip("跟随系统", settings.theme == ThemeMode.SYSTEM) { onChange { s -> s.copy(theme = ThemeMode.SYSTEM) } }
                ThemeChip("浅色", settings.theme == ThemeMode.LIGHT) { onChange { s -> s.copy(theme = ThemeMode.LIGHT) } }
                ThemeChip("深色", settings.theme == ThemeMode.DARK) { onChange { s -> s.copy(theme = ThemeMode.DARK) } }
                ThemeChip("纯黑", settings.theme == ThemeMode.BLACK) { onChange { s -> s.copy(theme = ThemeMode.BLACK) } }
            }
        }

        Section("数据导出 / 导入") {
            // Gets the same onChange as the rest of the screen, plus the scope and exportMsg
            // holder created above.
            exportAndImportSection(scope, services, repository, settings, onChange, exportMsg)
        }

        Section("关于") {
            Text("当前服务器：（仅 在线模式 有效）", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f))
        }
        Spacer(Modifier.height(28.dp))
    }

    // The dialog is composed after the Column, outside the scrolling content, and only while
    // addDialogOpen is true.
    if (addDialogOpen) {
        // Ids of the cities in this settings snapshot, passed to the dialog as existingIds.
        val ids = settings.cities.map { it.id }.toSet()
        // onPick sends a transform that returns settings unchanged if the current list already has
        // 10 cities or holds a place with p's id. Otherwise it appends p and makes it the selected
        // city. With 10 cities the pick is dropped, yet the dialog still closes because
        // addDialogOpen is cleared either way.
        AddCityDialog(
            existingIds = ids,
            services = services,
            onDismiss = { addDialogOpen = false },
            onPick = { p ->
                onChange { s -> if (s.cities.size >= 10 || s.cities.any { it.id == p.id }) s else s.copy(cities = s.cities + p, selectedId = p.id) }
                addDialogOpen = false
            },
        )
    }
}
