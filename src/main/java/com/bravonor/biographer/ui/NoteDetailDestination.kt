/*
 * Renders NoteDetailScreen for the note id carried in the back stack entry, with a back action
 * that returns to the notes route.
 */
package com.bravonor.biographer.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bravonor.biographer.viewmodel.MainViewModel

internal class NoteDetailDestination(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Without a noteId argument the destination returns early and composes nothing.
        val noteId = entry.arguments?.getString("noteId") ?: return
        NoteDetailScreen(
            viewModel = viewModel,
            noteId = noteId,
            onBack = remember(navController) {
                { navController.popBackStack("notes", inclusive = false) }
            },
        )
    }
}
