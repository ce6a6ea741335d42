/*
 * A no-argument click callback that writes its image's id into shared Compose string state,
 * overwriting any earlier id; repeated clicks store the same value.
 */
package com.bravonor.biographer.ui

import androidx.compose.runtime.MutableState
import com.bravonor.biographer.db.NoteImageEntity

internal class NoteDetailSourceImageClick(
    private val image: NoteImageEntity,
    private val editSourceImageIdState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editSourceImageIdState.value = image.id
    }
}
