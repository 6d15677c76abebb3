/*
 * Renders the settings panel: the saved cities with buttons to reorder, remove or select each,
 * backup and restore actions, and an add-city dialog. Every edit reaches the caller through
 * onChange as a function from AppSettings to AppSettings, so the pure helpers moveCity and
 * removeCity run on whatever settings the caller holds when it applies them. Backup and restore
 * run in a coroutine and report their outcome in a local message line. Dialog visibility and
 * message text are remembered, so they survive recomposition but not removal of the screen.
 */
package com.brireto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brireto.shared.data.WeatherRepository
import com.brireto.shared.model.AppSettings
import com.brireto.shared.model.Place
import kotlinx.coroutines.launch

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
    var message by remember { mutableStateOf("") }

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

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = {
                scope.launch {
                    // Whatever string backupSettings returns is shown as the status line.
                    message = services.backupSettings(repository, settings)
                }
            }) { Text("备份设置") }
            OutlinedButton(onClick = {
                scope.launch {
                    val restored = services.restoreSettings(repository)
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

    if (showAddDialog) {
        // The dialog gets the same onChange, so added cities take the same update path as the row
        // buttons.
        AddCityDialog(
            services = services,
            repository = repository,
            settings = settings,
            onChange = onChange,
            onDismiss = { showAddDialog = false },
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
