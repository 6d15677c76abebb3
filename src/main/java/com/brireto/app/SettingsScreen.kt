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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.brireto.shared.city.CityCatalog
import com.brireto.shared.data.WeatherRepository
import com.brireto.shared.model.AppSettings
import com.brireto.shared.model.DataMode
import com.brireto.shared.model.Place
import com.brireto.shared.model.TempUnit
import com.brireto.shared.model.ThemeMode
import com.brireto.shared.model.WindUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
                    TextButton(onClick = { onChange { moveCity(it, i, -1) } }, enabled = i > 0) { Text("↑") }
                    TextButton(onClick = { onChange { moveCity(it, i, 1) } }, enabled = i < settings.cities.size - 1) { Text("↓") }
                    // Delete is disabled while one city remains, so this screen cannot empty the
                    // list; select has no guard and is offered even on the already selected city.
                    TextButton(onClick = { onChange { removeCity(it, c.id) } }, enabled = settings.cities.size > 1) { Text("删除") }
                    TextButton(onClick = { onChange { it.copy(selectedId = c.id) } }) { Text("选中") }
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

/*
 * Renders the settings panel: the saved cities with buttons to reorder, remove or select each,
 * backup and restore actions, and an add-city dialog. Every edit reaches the caller through
 * onChange as a function from AppSettings to AppSettings, so the pure helpers moveCity and
 * removeCity run on whatever settings the caller holds when it applies them. Backup and restore
 * run in a coroutine and report their outcome in a local message line. Dialog visibility and
 * message text are remembered, so they survive recomposition but not removal of the screen.
 */
@Composable
internal fun SettingsScreen(
    services: PlatformServices,
    repository: WeatherRepository,
    settings: AppSettings,
    onChange: ((AppSettings) -> AppSettings) -> Unit,
) {
    // Coroutines launched here are cancelled when SettingsScreen leaves composition, so an
    // unfinished backup or restore then never updates the message.
    val scope = rememberCoroutineScope()
    var showAddDialog by remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }

    Column {
        TextButton(onClick = { showAddDialog = true }) { Text("＋ 添加") }
        settings.cities.forEachIndexed { index, city ->
            Row {
                Text(city.name)
                // The index is fixed when the row is composed, and moveCity checks it against the
                // settings it receives: index 0 with delta -1 gives target -1, and the settings
                // come back unchanged.
                TextButton(onClick = { onChange { moveCity(it, index, -1) } }) { Text("上移") }
                TextButton(onClick = { onChange { moveCity(it, index, 1) } }) { Text("下移") }
                // Removal goes by id, not by position, so a reorder applied first does not change
                // which city is removed.
                TextButton(onClick = { onChange { removeCity(it, city.id) } }) { Text("删除") }
                TextButton(onClick = { onChange { it.copy(selectedId = city.id) } }) { Text("设为当前") }
            }
        }

        exportAndImportSection(scope, services, repository, settings, onChange, message)
    }

    if (showAddDialog) {
        // The dialog gets the same onChange, so added cities take the same update path as the row
        // buttons.
        AddCityDialog(
            existingIds = settings.cities.map { it.id }.toSet(),
            services = services,
            onDismiss = { showAddDialog = false },
            onPick = { p ->
                onChange { s -> if (s.cities.size >= 10 || s.cities.any { it.id == p.id }) s else s.copy(cities = s.cities + p, selectedId = p.id) }
                showAddDialog = false
            },
        )
    }
}

// Label for an administrative level: 1 = province, 2 = city, anything else = district.
private fun levelText(level: Int): String = when (level) {
    1 -> "\u7701\u7ea7"
    2 -> "\u57ce\u5e02"
    else -> "\u533a\u53bf"
}

// Swaps the city at [index] with its neighbour at [index] + [delta]; out-of-range moves are ignored.
private fun moveCity(settings: AppSettings, index: Int, delta: Int): AppSettings {
    val target = index + delta
    // With three cities, index 2 and delta 1 give target 3, which equals size, so nothing moves.
    if (target < 0 || target >= settings.cities.size) return settings
    val list = settings.cities.toMutableList()
    val tmp = list[index]
    list[index] = list[target]
    list[target] = tmp
    return settings.copy(cities = list)
}

// Removes a city unless it is the last one; if it was selected, the first remaining city becomes selected.
private fun removeCity(settings: AppSettings, id: String): AppSettings {
    if (settings.cities.size <= 1) return settings
    val list = settings.cities.filter { it.id != id }
    // For cities [a, b, c] with b selected, removing b leaves [a, c], and a becomes selected.
    val selected = if (settings.selectedId == id) list.first().id else settings.selectedId
    return settings.copy(cities = list, selectedId = selected)
}

@Composable
private fun ThemeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The chip shows its selected state only from the flag passed in and keeps no state of its
    // own.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

// Backup and restore row: export writes the settings to a file picked by the user, import reads
// one back; the outcome is shown in the caller's message holder.
@Composable
private fun exportAndImportSection(
    scope: CoroutineScope,
    services: PlatformServices,
    repository: WeatherRepository,
    settings: AppSettings,
    onChange: ((AppSettings) -> AppSettings) -> Unit,
    exportMsg: MutableState<String>,
) {
    var message by exportMsg
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = {
            scope.launch {
                // The settings shown are exported as the app's JSON envelope to a file the user picks.
                val saved = services.exportFile("brireto-settings.json", repository.exportJson(settings))
                message = if (saved) "已导出" else "未导出"
            }
        }) { Text("备份设置") }
        OutlinedButton(onClick = {
            scope.launch {
                val restored = services.importFile()?.let { repository.importJson(it) }
                if (restored != null) {
                    // The lambda ignores the current settings and replaces them wholesale with
                    // the restored copy.
                    onChange { restored }
                    message = "已恢复"
                } else {
                    message = "没有可恢复的备份"
                }
            }
        }) { Text("恢复设置") }
    }
    // The message starts empty, so no status line or spacer appears until an action finishes.
    if (message.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(message, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
    }
}

/*
 * Builds the Compose UI pieces for the settings screen: a titled card wrapper and a dialog for
 * adding a city. In the dialog, each edit of the query reruns CityCatalog.search, capped at 40
 * results, and the matches are listed as tappable rows. When a non-blank query finds nothing, a
 * single custom entry appears instead, which builds a Place from the trimmed query and coordinates
 * in a coroutine. Every pick is handed to onPick, and closing the dialog is left to the caller
 * through onDismiss.
 */

/**
 * Places the title 10dp above the caller's content inside a full-width card, with 8dp of vertical
 * padding outside so stacked sections stay apart.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.padding(vertical = 8.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(10.dp))
                content()
            }
        }
    }
}

/**
 * Query and message state are remembered inside the dialog, so they reset each time the dialog
 * enters composition. The existingIds set only changes a row's label and does not stop a place
 * from being picked again.
 */
@Composable
private fun AddCityDialog(
    existingIds: Set<String>,
    services: PlatformServices,
    onDismiss: () -> Unit,
    onPick: (Place) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // This scope is tied to the dialog's composition, so a custom-place coroutine still waiting on
    // location is cancelled if the dialog is removed.
    val scope = rememberCoroutineScope()

    // Local catalog search, recomputed only when the query changes.
    val localMatches = remember(query) { CityCatalog.search(query, limit = 40) }

    // The confirm slot is empty because a choice is made by tapping a row, which calls onPick
    // directly.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("添加城市") },
        text = {
            Column(modifier = Modifier.fillMaxWidth().height(440.dp)) {
                Text(
                    "搜索覆盖国内外近 2000 个城市；支持汉字、拼音与 IATA 机场代码（如「上海」「bj」「HND」）。找不到的本地地名，键入后选底部「自定义地点」即可加入。",
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Each edit clears message, so an old notice never sits beside results for a
                // different query.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        message =
                            ""
                    },
                    singleLine = true,
                    placeholder = { Text("城市 / 拼音 / 机场代码") },
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = {
                    scope.launch { addCityLookup(services, onPick, hint = { message = it }) }
                }) { Text("Use my location") }
                if (message.isNotEmpty()) {
                    Text(message, fontSize = 12.sp)
                }
                // This condition repeats the one guarding the custom-place item below, so the hint
                // and that item always show together and must be changed together.
                if (query.isNotBlank() && localMatches.isEmpty()) {
                    Text(
                        "未在目录中找到；点击下方“自定义地点”以该名称按经纬度添加。",
                        fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The weight lets the list take whatever height is left in the fixed 440dp column,
                // so the help text and search field stay in view while the rows scroll.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Already-added places still respond to taps; their supporting line reads
                    // "（已添加）" ("already added"), and for other places it stays empty.
                    items(localMatches) { p ->
                        addCityItemRow(p, existingIds, onPick)
                    }
                    // Offer a labelled "自定义地点".
                    if (query.isNotBlank() && localMatches.isEmpty()) {
                        item {
                            ListItem(
                                headlineContent = {
                                    Text(
                                        "将「$query」加入列表？",
                                        maxLines = 1,
                                    )
                                },
                                supportingContent = {
                                    Text(
                                        "自定义地点 — 天气按经纬度获取",
                                        maxLines = 2,
                                        fontSize = 12.sp,
                                    )
                                },
                                modifier = Modifier.clickable {
                                    // For a custom place, we need coordinates — use
                                    // device location if the user already granted it,
                                    // else Tokyo demo coords (so the user at least sees
                                    // the city appear; they can refine lat/lon later).
                                    scope.launch {
                                        // The label is read before the suspending location call
                                        // and trimmed, so an input of "  Kyoto " is stored as
                                        // "Kyoto".
                                        val label = query.trim()
                                        // The coordinates go to CityCatalog.custom in pair order,
                                        // first value and then second.
                                        val coords =
                                            services.locate()?.let { it.lat to it.lon }
                                                ?: Pair(35.6895, 139.6917)
                                        val place = CityCatalog.custom(label, coords.first, coords.second)
                                        // This runs only after the location lookup returns, and
                                        // only if the dialog's scope has not been cancelled by
                                        // then.
                                        onPick(
                                            place
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }
        },
    )
}

// One catalog match; already-added places keep responding to taps and say so on their second line.
@Composable
private fun addCityItemRow(place: Place, existingIds: Set<String>, onPick: (Place) -> Unit) {
    ListItem(
        headlineContent = {
            Text(
                CityCatalog.describe(place),
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
        },
        supportingContent = {
            Text(
                if (place.id in existingIds) "（已添加）" else "",
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
        },
        modifier = Modifier.clickable {
            onPick(
                place
            )
        },
    )
}

/*
 * Renders the body of the add-city dialog as a single composable. The query and hint text are held
 * in caller-owned MutableState, so the caller can read or reset them. The button launches
 * addCityLookup in the caller's coroutine scope, and its results come back through onPick and the
 * hint callback. The list below draws the caller's localResults, one row per place.
 */
// Body of the add-city dialog: search field, lookup button, hint text and result list.
@Composable
private fun AddCityDialogContent(
    localResults: List<Place>,
    existingIds: Set<String>,
    onPick: (Place) -> Unit,
    addCityQueryState: MutableState<String>,
    scope: CoroutineScope,
    services: PlatformServices,
    addCityHintState: MutableState<String>,
) {
    // Both delegates read and write the caller's MutableState directly, so any change triggers
    // recomposition here and is visible to the caller.
    var addCityQuery by addCityQueryState
    var addCityHint by addCityHintState
    Column {
        OutlinedTextField(
            value = addCityQuery,
            onValueChange = { addCityQuery = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("London, Dubai") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = {
                scope.launch {
                    // The lookup runs in the supplied scope, not one tied to this composable. Its
                    // hint lambda writes into the hint state, which makes the hint text below
                    // appear.
                    addCityLookup(services, onPick, hint = { addCityHint = it })
                }
            }) {
                Text("Use my location")
            }
        }
        // An empty hint shows nothing and reserves no space.
        if (addCityHint.isNotEmpty()) {
            Text(addCityHint, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 11.sp)
        }
        Spacer(Modifier.height(4.dp))
        // The 300.dp cap keeps a long result list scrolling inside the dialog instead of growing
        // the dialog.
        LazyColumn(
            modifier = Modifier.heightIn(max = 300.dp),
        ) {
            // Each row gets the full existingIds set and the same onPick callback that the lookup
            // uses.
            items(localResults) { place ->
                addCityItemRow(place, existingIds, onPick)
            }
        }
    }
}

// Picks the catalog district nearest to the device's location, or reports through hint that no
// location is available.
private suspend fun addCityLookup(services: PlatformServices, onPick: (Place) -> Unit, hint: (String) -> Unit) {
    val here = services.locate() ?: return hint("无法获取当前位置，请检查定位权限")
    onPick(CityCatalog.nearest(here.lat, here.lon))
}
