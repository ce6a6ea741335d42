/*
 * Renders the email and password form: two text fields bound to caller-owned mutable states, two
 * buttons that pass the current values to the view model, and an optional way back to quick login.
 * The text lives in states outside this class, so typed values survive recomposition. Other items
 * holding the same states can also see them.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.viewmodel.MainViewModel

internal class AuthFormItem(
    private val canUseBiometric: Boolean,
    private val showCredentials: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val viewModel: MainViewModel,
    private val hasSavedBiometricCredentials: State<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // PasswordVisualTransformation only masks the display. password.value still holds the
        // plain text that the buttons pass to the view model.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons use the same rule: they are enabled only when neither field is blank.
            // For example, a password of "   " keeps them disabled.
            PressableButton(
                onClick = { viewModel.signUpWithEmailPassword(email.value, password.value) },
                enabled = email.value.isNotBlank() && password.value.isNotBlank(),
            ) { Text("Create Account") }
            PressableButton(
                onClick = { viewModel.signInWithEmailPassword(email.value, password.value) },
                enabled = email.value.isNotBlank() && password.value.isNotBlank(),
            ) { Text("Sign In") }
        }
        // Quick Sign In appears only when saved biometric credentials exist and the device can use
        // biometrics. Its click sets showCredentials to false, the reverse of the switch in
        // AuthBiometricItem.
        if (hasSavedBiometricCredentials.value && canUseBiometric) {
            Spacer(Modifier.height(8.dp))
            PressableOutlinedButton(onClick = { showCredentials.value = false }) { Text("Quick Sign In") }
        }
    }
}
