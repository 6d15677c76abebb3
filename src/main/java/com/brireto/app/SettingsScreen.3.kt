/*
 * Builds the Compose UI pieces for the settings screen: a titled card wrapper and a dialog for
 * adding a city. In the dialog, each edit of the query reruns CityCatalog.search, capped at 40
 * results, and the matches are listed as tappable rows. When a non-blank query finds nothing, a
 * single custom entry appears instead, which builds a Place from the trimmed query and coordinates
 * in a coroutine. Every pick is handed to onPick, and closing the dialog is left to the caller
 * through onDismiss.
 */
package com.brireto.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brireto.shared.city.CityCatalog
import com.brireto.shared.model.Place
import kotlinx.coroutines.launch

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
                Spacer(Modifier.height(8.dp))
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
                        ListItem(
                            headlineContent = {
                                Text(
                                    CityCatalog.describe(p),
                                    maxLines = 1,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                )
                            },
                            supportingContent = {
                                Text(
                                    if (p.id in existingIds) "（已添加）" else "",
                                    maxLines = 1,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                )
                            },
                            modifier = Modifier.clickable {
                                onPick(
                                    p
                                )
                            },
                        )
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
                                            services.location.getLastKnown()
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
