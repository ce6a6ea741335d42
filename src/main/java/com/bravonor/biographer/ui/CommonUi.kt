/*
 * Small shared Compose pieces that screens combine. Button wrappers pass their arguments straight
 * to the Material3 buttons, and the text blocks each apply one typography style. The guide card
 * shows a fixed four-step list. The focus modifier asks the enclosing scroll container to reveal a
 * field when it gains focus. Nothing here keeps state beyond what remember holds within one
 * composition.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun PressableButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Passes every argument through unchanged, so it behaves like Material3 Button; the same holds
    // for the outlined and text variants below.
    Button(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}

@Composable
fun PressableOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    content: @Composable RowScope.() -> Unit,
) {
    // Only this variant exposes colors, and it defaults to the outlined button colors.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, colors = colors, content = content)
}

@Composable
fun PressableTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}

@Composable
fun ScreenHeader(title: String, subtitle: String) {
    // The 8dp bottom padding separates the header from the content below.
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun StatusBanner(status: String) {
    // A blank or whitespace-only status composes nothing, so a screen can always pass its status
    // without showing an empty card.
    if (status.isNotBlank()) {
        Card(Modifier.fillMaxWidth()) {
            Text(status, modifier = Modifier.padding(12.dp))
        }
    }
}

@Composable
fun EmptyState(text: String) {
    // onSurfaceVariant gives the placeholder a muted tone against the surface.
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Shown in this order and numbered from 1 by StartGuideCard.
 */
private val quickStartSteps = listOf(
    QuickStartStep("Record", "Tell a memory aloud or type it on the Notes screen."),
    QuickStartStep("Review", "Open a note to correct its transcript and answer follow-up questions."),
    QuickStartStep("Explore", "See your timeline and the index of people and places."),
    QuickStartStep("Write", "Generate drafts of your life story and publish them as a book."),
)

@Composable
fun StartGuideCard() {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            quickStartSteps.forEachIndexed { index, step ->
                Text("${index + 1}. ${step.title}", fontWeight = FontWeight.SemiBold)
                Text(step.detail, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Scrolls a text field into view when it gains focus (above the keyboard). */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.bringIntoViewOnFocus(): Modifier = composed {
    // composed gives each element that uses the modifier its own requester and scope, and remember
    // keeps them across recompositions.
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // bringIntoView suspends, so it is launched in a scope cancelled when the field leaves the
    // composition; the requester has to be attached here for the parent scroll container to move.
    bringIntoViewRequester(requester).onFocusEvent { state ->
        if (state.isFocused) scope.launch { requester.bringIntoView() }
    }
}
