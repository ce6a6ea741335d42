/*
 * Renders the body of a draft reader card: a heading built from the manuscript's draft type and
 * optional chapter key, a view switcher row, the draft blocks, and a right-aligned action row. The
 * shared bookView state holds the chosen view; the toggle buttons write it, and the middle area
 * reads it to pick between the book preview and the markdown scroll view. Only full drafts get the
 * toggle, the book renderer and the publish and audiobook actions. Every action callback receives
 * the manuscript id rather than the whole entity.
 */
package com.bravonor.biographer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravonor.biographer.db.ManuscriptVersionEntity

/** Card content of the draft reader dialog. */
internal class DraftReaderContent(
    private val manuscript: ManuscriptVersionEntity,
    private val isFullDraft: Boolean,
    private val blocks: List<DraftBlock>,
    private val bookView: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onOpenPublish: (String) -> Unit,
    private val onCreateAudiobook: (String) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The trim drops the trailing space left when chapterKey is null, e.g. draftType "Full"
        // with no key gives "Full", while key "ch3" gives "Full (ch3)".
        val draftHeadingLabel =
            "${manuscript.draftType} ${manuscript.chapterKey?.let { "($it)" }.orEmpty()}".trim()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = draftHeadingLabel,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isFullDraft) {
                    // The selected view mode gets the filled button.
                    if (bookView.value) {
                        // Each click lambda is remembered against the same bookView state, so
                        // recomposition reuses it unless a different state object is passed in;
                        // clicking the already selected mode just rewrites the same value.
                        PressableButton(
                            onClick = remember(bookView) {
                                {
                                    bookView.value = true
                                }
                            },
                            content = { Text("Book view") },
                        )
                        PressableOutlinedButton(
                            onClick = remember(bookView) {
                                {
                                    bookView.value = false
                                }
                            },
                            content = { Text("Text view") },
                        )
                    } else {
                        PressableOutlinedButton(
                            onClick = remember(bookView) {
                                {
                                    bookView.value = true
                                }
                            },
                            content = { Text("Book view") },
                        )
                        PressableButton(
                            onClick = remember(bookView) {
                                {
                                    bookView.value = false
                                }
                            },
                            content = { Text("Text view") },
                        )
                    }
                } else {
                    // Drafts that are not full have no book view, so the switcher row shows this
                    // note instead of the toggle buttons.
                    EmptyState(
                        text = "Inline images are shown directly in the manuscript text below.",
                    )
                }
            }
            // Both conditions are checked, so a bookView left true never shows the book preview
            // for a draft that is not full; it falls back to the markdown view.
            if (bookView.value && isFullDraft) {
                // weight(1f) gives the draft area all remaining height in the column, keeping the
                // heading, switcher and action row visible while the blocks scroll or page inside
                // it.
                DraftBookPreview(blocks, Modifier.weight(1f))
            } else {
                DraftMarkdownScrollView(blocks, Modifier.weight(1f))
            }
            // spacedBy with Alignment.End packs the buttons against the right edge with 8 dp gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    8.dp,
                    Alignment.End,
                ),
                verticalAlignment = Alignment.Top,
            ) {
                if (isFullDraft) {
                    PressableOutlinedButton(
                        onClick = remember(onDismiss, onOpenPublish, manuscript) {
                            {
                                // The dialog is dismissed before publish is opened, so the publish
                                // screen is not left behind this card.
                                onDismiss()
                                onOpenPublish(manuscript.id)
                            }
                        },
                        content = { Text("Publish") },
                    )
                    // Unlike Publish, this action leaves the reader open.
                    PressableButton(
                        onClick = remember(onCreateAudiobook, manuscript) {
                            {
                                onCreateAudiobook(manuscript.id)
                            }
                        },
                        content = { Text("Create audiobook") },
                    )
                }
                // Close appears for every draft type and only dismisses, without touching
                // bookView.
                PressableTextButton(
                    onClick = onDismiss,
                    content = { Text("Close") },
                )
            }
        }
    }
}
