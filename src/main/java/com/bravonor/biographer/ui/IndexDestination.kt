/*
 * Renders IndexScreen with the shared view model whenever this destination is invoked for a back
 * stack entry, adding no navigation callbacks.
 */
package com.bravonor.biographer.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.bravonor.biographer.viewmodel.MainViewModel

internal class IndexDestination(
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        IndexScreen(viewModel)
    }
}
