package com.bravonor.biographer.data

import com.bravonor.biographer.network.BiographerApi
import com.bravonor.biographer.network.UpdateEventTimeRequest
import com.bravonor.biographer.network.UpdateTranscriptRequest

// Members used here but declared in other parts of the class:
//   private suspend fun <T> withAuth(block: suspend () -> T): T
//   suspend fun refreshRemoteSnapshot()
//   private suspend fun deleteLocalEventCascade(eventId: String, pruneOrphans: Boolean)
class BiographerRepository(
  private val authSessionStore: AuthSessionStore,
  private val api: BiographerApi,
) {
  private companion object

  suspend fun updateTranscriptText(noteId: String, transcriptId: String, cleanedTranscript: String): Result<Unit> =
    withAuth {
      val request = UpdateTranscriptRequest(cleanedTranscript)
      // Only failures of the API call come back as a failed Result; anything withAuth itself
      // throws still propagates.
      runCatching<Unit> { api.updateTranscript(noteId, transcriptId, request) }
    }

  suspend fun updateEventTime(eventId: String, startDate: String?, ageStart: Int?, ageEnd: Int?) {
    withAuth {
      api.updateEventTime(eventId, UpdateEventTimeRequest(startDate, ageStart, ageEnd))
      // Runs only after the update succeeded; errors from either call reach the caller.
      refreshRemoteSnapshot()
    }
  }

  /**
   * Cloud-first delete for one event. When signed in, the remote delete happens before the
   * local mutation, so a cloud failure leaves local data untouched. A failing snapshot
   * refresh afterwards is ignored.
   */
  suspend fun deleteTimelineEvent(eventId: String) {
    // Session state is read once, so the remote delete and the later refresh follow the same
    // signed-in decision.
    val signedIn = authSessionStore.load() != null
    if (signedIn) {
      withAuth { api.deleteTimelineEvent(eventId) }
    }
    deleteLocalEventCascade(eventId, pruneOrphans = true)
    if (!signedIn) return
    runCatching { refreshRemoteSnapshot() }
  }

}
