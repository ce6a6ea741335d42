/*
 * Draws one manuscript version as a padded column: a header line, then a row of buttons, then an
 * optional delete button underneath. Every user action goes to a callback passed in by the caller.
 * Reading passes the whole version, while publishing and deleting pass only version.id.
 * showPublishAction decides where delete appears: beside Read when false, or below the row when
 * true.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.db.ManuscriptVersionEntity

class ManuscriptSectionContent(
    private val showPublishAction: Boolean,
    private val onDelete: (String) -> Unit,
    private val version: ManuscriptVersionEntity,
    private val onRead: (ManuscriptVersionEntity) -> Unit,
    private val onOpenPublish: (String) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A non-blank chapterKey is added after a bullet, so createdAt 100 with chapterKey
            // "ch1" shows "100 • ch1". A null or blank key shows only "100".
            Text(
                "${version.createdAt}${version.chapterKey?.takeIf { it.isNotBlank() }?.let { " \u2022 $it" } ?: ""}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // remember is keyed on both the callback and the version, so the click lambda is
                // rebuilt only when either one changes. Equal weights split the row evenly.
                PressableOutlinedButton(onClick = remember(onRead, version) { { onRead(version) } }, modifier = Modifier.weight(1f)) {
                    Text("Читать")
                }
                // Whichever branch runs, the row holds exactly two buttons. Delete is placed here
                // only when there is no publish button.
                if (showPublishAction) {
                    PressableButton(onClick = remember(onOpenPublish, version) { { onOpenPublish(version.id) } }, modifier = Modifier.weight(1f)) { Text("Опубликовать") }
                } else {
                    PressableTextButton(onClick = remember(onDelete, version) { { onDelete(version.id) } }, modifier = Modifier.weight(1f)) { Text("Удалить") }
                }
            }
            // Delete appears here only when the row above shows publish instead of delete.
            if (showPublishAction) {
                PressableTextButton(onClick = remember(onDelete, version) { { onDelete(version.id) } }) { Text("Удалить версию") }
            }
        }
    }
}
