package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers

@Composable
fun SettingsScreen(viewModel: MainViewModel, onSignedOut: () -> Unit) {
    val status = viewModel.status.collectAsState(Dispatchers.Main)
    val isUnlocked = viewModel.isUnlocked.collectAsState(Dispatchers.Main)
    val accountEmail = viewModel.accountEmail.collectAsState(Dispatchers.Main)
    val selectedLanguageMode = viewModel.selectedLanguageMode.collectAsState(Dispatchers.Main)
    val exportPreview = viewModel.exportPreview.collectAsState(Dispatchers.Main)
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.refreshAccountProfile() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader("Your settings", "Account, story language and your data.")
            StatusBanner(status.value)
        }
        item { AccountItem(viewModel, onSignedOut, isUnlocked, accountEmail, newPassword, confirmPassword) }
        item { LanguageItem(viewModel, selectedLanguageMode) }
        item {
            Text("Your data", style = MaterialTheme.typography.titleLarge)
            ExportItem(viewModel)
        }
        if (exportPreview.value.isNotBlank()) {
            item { Text(exportPreview.value, style = MaterialTheme.typography.bodySmall, maxLines = 20) }
        }
        item {
            PressableOutlinedButton(onClick = viewModel::deleteLocalData) { Text("Delete local data") }
        }
    }
}
