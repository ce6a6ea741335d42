/*
 * A no-argument click callback that puts its image into shared Compose state as
 * pendingDeleteImageState's value, replacing any previous image there.
 */
package com.bravonor.biographer.ui

import androidx.compose.runtime.MutableState
import com.bravonor.biographer.db.NoteImageEntity

internal class NoteDetailDeleteImageClick(
    private val image: NoteImageEntity,
    private val pendingDeleteImageState: MutableState<NoteImageEntity?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteImageState.value = image
    }
}
