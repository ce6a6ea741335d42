/*
 * Renders the top of the sign-in screen: a welcome header, the current status text, and a start
 * guide card. Reading status.value here makes the item recompose whenever the caller updates that
 * state.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AuthStatusItem(
    private val status: State<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ScreenHeader("Welcome to LifeStory", "Sign in or create an account to start capturing your story.")
        StatusBanner(status.value)
        Spacer(Modifier.height(8.dp))
        StartGuideCard()
    }
}
