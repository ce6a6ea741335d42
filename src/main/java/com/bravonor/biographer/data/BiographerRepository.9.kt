package com.bravonor.biographer.data

import com.bravonor.biographer.db.BiographerDao
import com.bravonor.biographer.db.ManuscriptVersionEntity
import com.bravonor.biographer.network.AnswerFollowupRequest
import com.bravonor.biographer.network.BiographerApi
import com.bravonor.biographer.network.RunMyJobsRequest
import kotlinx.coroutines.flow.Flow
import retrofit2.HttpException

// Excerpt: this file shows one section of the BiographerRepository class. It holds the
// remote job calls, manuscript refresh, draft and follow-up handling, JSON export and
// note deletion. The members used here that are declared elsewhere in the class are:
//   private suspend fun <T> withAuth(block: suspend () -> T): T
//   suspend fun syncNoteDetail(noteId: String)
//   suspend fun refreshRemoteSnapshot()
//   private suspend fun deleteLocalNoteCascade(noteId: String, pruneOrphans: Boolean)
class BiographerRepository(
    private val dao: BiographerDao,
    private val authSessionStore: AuthSessionStore,
    private val api: BiographerApi,
    val manuscripts: Flow<List<ManuscriptVersionEntity>>
) {

    /**
     * Clamps the limit, so 0 becomes 1 and 500 becomes 200.
     */
    suspend fun getJobs(limit: Int) = withAuth { api.getJobs(limit.coerceIn(1, 200)) }

    /**
     * Runs between 1 and 3 jobs per call.
     */
    suspend fun runMyJobs(limit: Int = 1) = withAuth { api.runMyJobs(RunMyJobsRequest(limit.coerceIn(1, 3))) }

    suspend fun cancelJob(jobId: String) = withAuth {
        api.cancelJob(
            jobId,
            com.bravonor.biographer.network.CancelJobRequest(reason = "cancelled_by_user")
        )
    }

    suspend fun refreshManuscriptsOnly() {
        withAuth {
            val remote = api.getManuscripts()
            // The remote list is fetched before local rows are cleared, so a failed fetch leaves
            // the stored manuscripts untouched. The local table is then replaced, not merged.
            dao.deleteAllManuscripts()
            // Rows are stored under "unknown_user" when no session is stored. Style and source
            // note ids get fixed values for every row.
            val localUserId = authSessionStore.load()?.userId ?: "unknown_user"
            remote.versions.forEach { item ->
                dao.upsertManuscript(
                    ManuscriptVersionEntity(
                        id = item.id,
                        userId = localUserId,
                        draftType = item.draftType,
                        chapterKey = item.chapterKey,
                        language = item.languageMode,
                        style = "warm_reflective",
                        contentMarkdown = item.contentMarkdown,
                        sourceNoteIdsJson = "[]",
                        createdAt = item.createdAt
                    )
                )
            }
        }
    }

    suspend fun deleteDraft(manuscriptId: String) {
        withAuth {
            api.deleteManuscript(manuscriptId)
            refreshRemoteSnapshot()
        }
    }

    suspend fun answerFollowup(followupId: String, answerText: String, answerNoteId: String?) {
        withAuth {
            api.answerFollowup(followupId, AnswerFollowupRequest(answerText, answerNoteId))
            // A null or blank note id skips the note sync.
            if (!answerNoteId.isNullOrBlank()) {
                syncNoteDetail(answerNoteId)
            }
            refreshRemoteSnapshot()
        }
    }

    suspend fun exportJson() = withAuth { api.exportJson() }

    suspend fun deleteNote(noteId: String) {
        // The remote note is only deleted while signed in; the local copy is always removed.
        if (authSessionStore.load() != null) {
            withAuth {
                // A 404 counts as already deleted, so local cleanup still runs. Any other failure
                // is rethrown.
                runCatching { api.deleteNote(noteId) }.getOrElse { err ->
                    val code = (err as? HttpException)?.code()
                    if (code != 404) throw err
                }
            }
        }
        deleteLocalNoteCascade(noteId, pruneOrphans = true)
    }

}
