/*
 * Renders a two-option picker for the story language. The option whose code equals the selected
 * mode is drawn as a filled button, and the other is drawn as an outlined one. Every button, in
 * either style, calls setPreferredLanguageMode with its fixed lowercase code. Tapping the language
 * that is already selected therefore sends the same value again.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.viewmodel.MainViewModel

@Composable
internal fun LazyItemScope.LanguageItem(
    viewModel: MainViewModel,
    selectedLanguageMode: State<String>
) {
    Text(text = "Story language", style = MaterialTheme.typography.titleLarge)
    Text(
        text = "Select one language for extraction and drafting. Existing notes stay unchanged.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
    Spacer(modifier = Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The comparison is exact and case-sensitive. A mode such as "English", or any other
        // string, matches neither branch, so both buttons are drawn outlined.
        if (selectedLanguageMode.value == "english") {
            PressableButton(
                onClick = { viewModel.setPreferredLanguageMode("english") }
            ) { Text("English") }
        } else {
            PressableOutlinedButton(
                onClick = { viewModel.setPreferredLanguageMode("english") }
            ) { Text("English") }
        }

        // This check is independent of the English one. The code relies on the selected mode never
        // equalling both strings, which would be impossible anyway.
        if (selectedLanguageMode.value == "german") {
            PressableButton(
                onClick = { viewModel.setPreferredLanguageMode("german") }
            ) { Text("German") }
        } else {
            PressableOutlinedButton(
                onClick = { viewModel.setPreferredLanguageMode("german") }
            ) { Text("German") }
        }
    }
}
