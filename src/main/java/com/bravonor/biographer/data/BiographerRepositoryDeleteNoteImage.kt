package com.bravonor.biographer.data

internal suspend fun BiographerRepository.deleteNoteImage(noteId: String, imageId: String): Result<Unit> {
    val normalizedImageId = imageId.trim()
    require(normalizedImageId.isNotBlank()) { "Image ID is required" }
    api.deleteNoteImage(noteId = noteId, imageId = normalizedImageId)
    // The local row is removed only after the server delete returns; an API exception leaves it in
    // place.
    dao.deleteNoteImageById(normalizedImageId)
    val imagesSynced = syncNoteImages(noteId)
    // A failed image sync or snapshot refresh is reported through the result; earlier failures
    // propagate.
    return runCatching { refreshRemoteSnapshot() }.mapCatching { imagesSynced.getOrThrow() }
}
