/*
 * Lists the people and places that the view model exposes, each collected on the main thread, as
 * two titled sections of one lazy column. indexSection adds a section's title, an empty message
 * when the section has no entries, and one canonical-name line per entry.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.db.StoryEntity
import com.bravonor.biographer.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers

@Composable
fun IndexScreen(viewModel: MainViewModel) {
    val people by viewModel.people.collectAsState(Dispatchers.Main)
    val places by viewModel.places.collectAsState(Dispatchers.Main)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item { ScreenHeader("People and places", "Everyone and everywhere your memories mention.") }
        indexSection("People", people, "No people found yet.")
        indexSection("Places", places, "No places found yet.")
    }
}

private fun LazyListScope.indexSection(title: String, entries: List<StoryEntity>, emptyText: String) {
    item { Text(title, style = MaterialTheme.typography.titleLarge) }
    if (entries.isEmpty()) item { EmptyState(emptyText) }
    // Keys are prefixed with the section title so that the same id in both lists stays unique in
    // the shared column, for example People/7 and Places/7.
    items(entries, key = { "$title/${it.id}" }) { entry ->
        Text(entry.canonicalName, style = MaterialTheme.typography.bodyLarge)
    }
}
