/*
 * Renders the account section of a lazy list and switches on the unlocked flag between a signed-in
 * form and a signed-out prompt. The password text lives in mutable state held by the caller, so
 * this composable both shows and clears it. Both branches end in the onSignedOut callback, but
 * only the signed-in branch calls the view model first.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.viewmodel.MainViewModel

@Composable
internal fun LazyItemScope.AccountItem(
    viewModel: MainViewModel,
    onSignedOut: () -> Unit,
    isUnlocked: State<Boolean>,
    accountEmail: State<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>
) {
    Text(text = "Account", style = MaterialTheme.typography.titleLarge)
    if (isUnlocked.value) {
        // A blank or whitespace-only email, such as "" or "  ", is shown as "Signed in as:
        // unknown".
        EmptyState("Signed in as: ${accountEmail.value.ifBlank { "unknown" }}")
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = newPassword.value,
            onValueChange = { newPassword.value = it },
            label = { Text("New password") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation()
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = confirmPassword.value,
            onValueChange = { confirmPassword.value = it },
            label = { Text("Confirm password") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation()
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The button is enabled only when the new password has at least 8 characters and equals
        // the confirmation. For example, "abc12345" typed twice enables it, while "abc1234" has 7
        // characters and does not. After saving, both fields are reset to empty, which disables
        // the button again.
        PressableButton(
            enabled =
                newPassword.value.length >= 8 &&
                    newPassword.value == confirmPassword.value,
            onClick = {
                viewModel.updatePassword(newPassword.value)
                newPassword.value = ""
                confirmPassword.value = ""
            }
        ) { Text("Save Password") }
        Spacer(modifier = Modifier.height(8.dp))
        // signOut on the view model runs before the caller's callback. Keep this order if the
        // callback depends on the signed-out state.
        PressableOutlinedButton(
            onClick = {
                viewModel.signOut()
                onSignedOut()
            }
        ) { Text("Sign out") }
    } else {
        EmptyState("You're signed out. Use the login screen to sign in.")
        Spacer(modifier = Modifier.height(8.dp))
        // This branch passes the callback straight through and makes no view model call.
        PressableButton(onClick = onSignedOut) { Text("Back to Login") }
    }
}
