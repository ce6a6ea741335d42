/*
 * Renders DraftScreen as a navigation destination, giving it the shared view model and a callback
 * that opens the publish route for a manuscript.
 */
package com.bravonor.biographer.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bravonor.biographer.viewmodel.MainViewModel

internal class DraftDestination(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        DraftScreen(
            viewModel = viewModel,
            onPublish = remember(navController) {
                { manuscriptId: String ->
                    navController.navigate("draft/publish/$manuscriptId")
                }
            },
        )
    }
}
