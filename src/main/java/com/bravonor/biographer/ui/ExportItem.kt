/*
 * Shows one row holding a single button that calls the view model's exportJson.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.viewmodel.MainViewModel

@Composable
internal fun LazyItemScope.ExportItem(viewModel: MainViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // weight(1f) makes this button fill the row's width. The spacedBy gap only applies between
        // children, so it has no effect while the button is alone.
        PressableButton(
            onClick = viewModel::exportJson,
            modifier = Modifier.weight(1f)
        ) { Text("Export JSON") }
    }
}
