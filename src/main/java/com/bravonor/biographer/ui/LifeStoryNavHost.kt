/*
 * Hosts the app's navigation: a NavHost that starts at login, a bottom bar for the five main tabs,
 * and routes for note detail and draft publishing. Unlocking in the view model moves the user from
 * login to notes, and the sign-out callback resets the whole back stack to login. The bottom bar
 * shows only when the current route is a main tab, and it gives each tab its own accent colours.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.bravonor.biographer.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers

/**
 * Order here is the bottom bar's item order, and a route counts as a main tab only if it is listed
 * here.
 */
private val mainDestinations = listOf(
    Destination("notes", "Notes"),
    Destination("timeline", "Timeline"),
    Destination("index", "Index"),
    Destination("draft", "Draft"),
    Destination("settings", "Settings"),
)

/**
 * Every route in mainDestinations needs an entry, because BottomBar looks accents up with
 * getValue, which throws for a missing key.
 */
private val routeAccents = mapOf(
    "notes" to RouteAccent(Color(0xFFD73A49), Color(0xFFFFDAD9), Color(0x66D73A49)),
    "timeline" to RouteAccent(Color(0xFF2563EB), Color(0xFFDCE8FF), Color(0x662563EB)),
    "index" to RouteAccent(Color(0xFF1D8F5A), Color(0xFFCBF2DC), Color(0x661D8F5A)),
    "draft" to RouteAccent(Color(0xFF8E44AD), Color(0xFFEBDDF5), Color(0x668E44AD)),
    "settings" to RouteAccent(Color(0xFF7A7F87), Color(0xFFE4E6EA), Color(0x667A7F87)),
)

@Composable
fun LifeStoryNavHost(
    viewModel: MainViewModel,
    canUseBiometric: Boolean,
    launchBiometricPrompt: () -> Unit,
    onStartRecording: () -> Unit,
    navController: NavHostController = rememberNavController(),
) {
    // The view model and Room set their flows on worker threads. Every screen collects them on the
    // main thread, so a collector never resumes recomposition or layout on a worker thread.
    val isUnlocked by viewModel.isUnlocked.collectAsState(Dispatchers.Main)
    // Acts only while login is the current route, and it pops login itself, so Back from notes
    // does not return to login.
    LaunchedEffect(isUnlocked) {
        if (isUnlocked && navController.currentDestination?.route == "login") {
            navController.navigate("notes") { popUpTo("login") { inclusive = true } }
        }
    }
    // Popping up to the graph's own id inclusive empties the back stack, so login becomes its only
    // entry.
    val onSignedOut = {
        navController.navigate("login") { popUpTo(navController.graph.id) { inclusive = true } }
    }
    // Read from the back stack state so the bar recomposes on each navigation; detail routes such
    // as notes/{noteId} match no tab, which hides the bar.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(
        bottomBar = {
            if (mainDestinations.any { it.route == currentRoute }) {
                BottomBar(currentRoute) { route ->
                    navController.navigate(route) {
                        // Popping to notes keeps notes at the bottom of the stack, so switching
                        // tabs does not pile up entries, and launchSingleTop stops a tab from
                        // stacking over itself when it is tapped again.
                        popUpTo("notes")
                        launchSingleTop = true
                    }
                }
            }
        },
    ) { padding ->
        NavHost(navController, startDestination = "login", modifier = Modifier.padding(padding)) {
            composable("login") { LoginScreen(viewModel, canUseBiometric, launchBiometricPrompt) }
            composable("notes") {
                NotesScreen(viewModel, onStartRecording) { noteId -> navController.navigate("notes/$noteId") }
            }
            // The *Destination classes are the routes' contents, called with the entry's scope.
            composable("notes/{noteId}") { NoteDetailDestination(viewModel, navController)(this, it) }
            composable("timeline") { TimelineDestination(viewModel)(this, it) }
            composable("index") { IndexDestination(viewModel)(this, it) }
            composable("draft") { DraftDestination(viewModel, navController)(this, it) }
            // A missing manuscriptId argument becomes an empty string rather than null.
            composable("draft/publish/{manuscriptId}") { entry ->
                DraftPublishScreen(
                    viewModel = viewModel,
                    manuscriptId = entry.arguments?.getString("manuscriptId").orEmpty(),
                    onBack = { navController.popBackStack() },
                )
            }
            composable("settings") { SettingsScreen(viewModel, onSignedOut) }
        }
    }
}

@Composable
private fun BottomBar(currentRoute: String?, onNavigate: (String) -> Unit) {
    NavigationBar {
        mainDestinations.forEach { destination ->
            val accent = routeAccents.getValue(destination.route)
            // An item is selected when its route equals the current one; base colours the selected
            // dot and the label, glow colours the unselected dot, and soft colours the indicator.
            val selected = destination.route == currentRoute
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(destination.route) },
                icon = {
                    Box(Modifier.size(10.dp).background(if (selected) accent.base else accent.glow, CircleShape))
                },
                label = { Text(destination.label) },
                colors = NavigationBarItemDefaults.colors(selectedTextColor = accent.base, indicatorColor = accent.soft),
            )
        }
    }
}
