/*
 * Renders the body of the add-city dialog as a single composable. The query and hint text are held
 * in caller-owned MutableState, so the caller can read or reset them. The button launches
 * addCityLookup in the caller's coroutine scope, and its results come back through onPick and the
 * hint callback. The list below draws the caller's localResults, one row per place.
 */
package com.brireto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brireto.shared.model.Place
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        val results = localResults
        // The 300.dp cap keeps a long result list scrolling inside the dialog instead of growing
        // the dialog.
        LazyColumn(
            modifier = Modifier.heightIn(max = 300.dp),
        ) {
            // Each row gets the full existingIds set and the same onPick callback that the lookup
            // uses.
            items(results) { place ->
                addCityItemRow(place, existingIds, onPick)
            }
        }
    }
}
