/*
 * Renders sign-in as a lazy column with a status item followed by either the biometric item or the
 * credentials form, chosen by the rule in the doc comment below. Email, password and the form
 * switch are remembered here and handed to the items, so their values outlive whichever item is
 * showing.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers

/**
 * Quick sign-in shows when saved credentials exist, the device can use biometrics and the email
 * form has not been asked for; otherwise the form shows.
 */
@Composable
fun LoginScreen(
    viewModel: MainViewModel,
    canUseBiometric: Boolean,
    launchBiometricPrompt: () -> Unit,
) {
    val status = viewModel.status.collectAsState(Dispatchers.Main)
    val hasSavedBiometricCredentials = viewModel.hasSavedBiometricCredentials.collectAsState(Dispatchers.Main)
    val showCredentials = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item { AuthStatusItem(status)(this) }
        // While showCredentials is true, the form shows even when quick sign-in could.
        if (hasSavedBiometricCredentials.value && canUseBiometric && !showCredentials.value) {
            item { AuthBiometricItem(canUseBiometric, launchBiometricPrompt, showCredentials)(this) }
        } else {
            item {
                AuthFormItem(canUseBiometric, showCredentials, email, password, viewModel, hasSavedBiometricCredentials)(this)
            }
        }
    }
}
