package com.bravonor.biographer.data

import com.bravonor.biographer.db.BiographerDao
import com.bravonor.biographer.network.BiographerApi
import com.bravonor.biographer.network.GenerateChapterRequest
import com.bravonor.biographer.network.GenerateFullDraftRequest
import com.bravonor.biographer.network.GenerateOutlineRequest
import java.io.File

class BiographerRepository(
    private val dao: BiographerDao,
    private val api: BiographerApi
) {

    private companion object

    // Regenerates the outline and every already existing chapter and full draft.
    private suspend fun refreshDraftsAfterStoryChange() {
        val existing = api.getManuscripts().versions
        // With no manuscript versions, not even the outline is regenerated.
        if (existing.isEmpty()) return

        val languageMode = getPreferredLanguageMode()
        api.generateOutline(GenerateOutlineRequest(preferredLanguage = languageMode))

        // Null or blank keys are skipped and repeated keys regenerate once each.
        existing
            .asSequence()
            .filter { it.draftType.equals("chapter", ignoreCase = true) }
            .mapNotNull { it.chapterKey?.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach { chapterKey ->
                api.generateChapter(
                    GenerateChapterRequest(chapterKey = chapterKey, preferredLanguage = languageMode)
                )
            }

        // Regenerated once, after the chapters, however many full versions exist.
        if (existing.any { it.draftType.equals("full", ignoreCase = true) }) {
            api.generateFullDraft(GenerateFullDraftRequest(preferredLanguage = languageMode))
        }
    }

    private suspend fun deleteLocalNoteCascade(noteId: String, pruneOrphans: Boolean) {
        // Read before any deletion so the file path is still available once the row is gone.
        val note = dao.getNote(noteId)
        dao.deleteFollowupsByNoteId(noteId)
        dao.deleteTranscriptsByNoteId(noteId)
        dao.deleteEventLinksByNoteId(noteId)
        dao.deleteNoteImagesByNoteId(noteId)
        dao.deleteNoteById(noteId)
        if (pruneOrphans) {
            dao.deleteOrphanEvents()
            dao.deleteOrphanContradictions()
        }
        // With no notes left, everything derived from them is cleared as well.
        if (dao.countNotes() == 0) {
            dao.deleteAllFollowups()
            dao.deleteAllEventLinks()
            dao.deleteAllEvents()
            dao.deleteAllEntities()
            dao.deleteAllTranscripts()
            dao.deleteAllManuscripts()
            dao.deleteAllPublishingOrders()
            dao.deleteAllNoteImages()
        }
        // The file is removed last and any failure is swallowed, so a stuck file never undoes the
        // database cleanup; a missing note or blank path skips it.
        note?.localFilePath?.takeIf { it.isNotBlank() }?.let { file ->
            runCatching {
                val f = File(file)
                if (f.exists()) f.delete()
            }
        }
    }

}
