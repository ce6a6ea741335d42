// Part of the stand-in for the app's backend (which can't be had here): one signed-up user's data
// in memory, and its routes for notes, audio, transcripts, facts, timeline, index and follow-ups.
// Speech-to-text and language models are plain stand-ins computed from what the app sent.
package com.bravonor.biographer.stubs

internal class StandInUser(val id: String, val email: String, val server: BackendStandIn) {
    val notes = linkedMapOf<String, Row>()
    val transcripts = linkedMapOf<String, Row>()
    val events = linkedMapOf<String, Row>()
    val followups = linkedMapOf<String, Row>()
    val entities = linkedMapOf<String, Row>()
    private val mentions = mutableMapOf<String, MutableSet<String>>()
    val images = linkedMapOf<String, Row>()
    val coverAssets = linkedMapOf<String, Row>()
    val jobs = linkedMapOf<String, Row>()
    val manuscripts = linkedMapOf<String, Row>()
    val orders = linkedMapOf<String, Row>()

    fun dispatch(q: StandInRequest): Any? {
        val body = q.json
        q.at("POST", "create_note")?.let { return mapOf("note" to createNote(body)) }
        q.at("GET", "notes")?.let { return mapOf("notes" to notes.values.sortedByDescending { it["recorded_at"] as String }) }
        q.at("GET", "notes/*")?.let { (noteId) -> return noteDetail(noteId) }
        q.at("DELETE", "notes/*")?.let { (noteId) -> deleteNote(noteId); return ok("deleted" to noteId) }
        q.at("PUT", "notes/*/transcripts/*")?.let { (noteId, transcriptId) -> return updateTranscript(noteId, transcriptId, body) }
        q.at("POST", "audio_upload_url")?.let {
            val note = note(body.s("noteId"))
            return server.signedUpload("audio", "$id/${note["id"]}/${body.s("fileName") ?: "audio.m4a"}")
        }
        q.at("POST", "audio_upload_complete")?.let {
            return ok("note" to attachAudio(note(body.s("noteId")), uploaded(body)))
        }
        q.at("POST", "upload_audio")?.let {
            val noteId = q.parts.firstOrNull { it.name == "noteId" }?.let { String(it.bytes).trim() }
            val note = note(noteId)
            val file = q.filePart()
            val storageUri = "standin://audio/$id/$noteId/${file.fileName}"
            server.storeBlob(storageUri, file.bytes, file.contentType)
            return ok("note" to attachAudio(note, storageUri))
        }
        q.at("POST", "transcribe")?.let { return mapOf("transcript" to transcribe(body)) }
        q.at("POST", "extract_facts")?.let { return extractFacts(body) }
        q.at("GET", "timeline")?.let { return timeline() }
        q.at("POST", "update_timeline")?.let { return timeline() }
        q.at("POST", "events/*/time")?.let { (eventId) -> return ok("event" to setEventTime(event(eventId), body)) }
        q.at("DELETE", "events/*")?.let { (eventId) -> deleteEvent(event(eventId)); return ok("deleted" to eventId) }
        q.at("POST", "followups/*/answer")?.let { (followupId) -> return ok("followup" to answerFollowup(followupId, body)) }
        q.at("GET", "index")?.let {
            val all = entities.values.sortedBy { (it["canonical_name"] as String).lowercase() }
            return mapOf("people" to all.filter { it["type"] == "person" }, "places" to all.filter { it["type"] == "place" })
        }
        return dispatchImages(q) ?: dispatchDrafts(q) ?: dispatchPublishing(q)
            ?: fail(404, "not_found", "No route ${q.method} /api/${q.path.joinToString("/")}")
    }

    // Notes, audio and transcripts

    fun note(noteId: String?): Row =
        notes[noteId] ?: fail(404, "note_not_found", "No note ${noteId ?: "(no id)"}")

    private fun createNote(body: Map<*, *>): Row {
        val noteId = body.s("noteId") ?: newId("note")
        val stamp = now()
        val note = notes.getOrPut(noteId) { row("id" to noteId, "status" to "created", "created_at" to stamp) }
        note["local_file_path"] = body["localFilePath"] as? String ?: ""
        note["recorded_at"] = body.s("recordedAt") ?: note["recorded_at"] ?: stamp
        note["duration_ms"] = body.n("durationMs")?.toLong() ?: 0L
        note["device_locale"] = body.s("deviceLocale") ?: "en-US"
        note["updated_at"] = stamp
        return note
    }

    private fun attachAudio(note: Row, storageUri: String): Row {
        note["cloud_audio_url"] = server.viewUrl(storageUri)
        note["audio_storage_uri"] = storageUri
        note["status"] = "audio_uploaded"
        note["updated_at"] = now()
        return note
    }

    private fun noteDetail(noteId: String): Map<String, Any?> {
        val note = note(noteId)
        return mapOf(
            "note" to note,
            "transcripts" to transcripts.values.filter { it["note_id"] == noteId },
            "followups" to followups.values.filter { it["note_id"] == noteId },
            "images" to imagesOf(noteId),
        )
    }

    private fun deleteNote(noteId: String) {
        note(noteId)
        notes.remove(noteId)
        transcripts.values.removeIf { it["note_id"] == noteId }
        images.values.removeIf { it["note_id"] == noteId }
        forgetFacts(noteId)
    }

    private fun transcribe(body: Map<*, *>): Row {
        val note = note(body.s("noteId"))
        val noteId = note["id"] as String
        val typed = body.s("onDeviceRawTranscript")
        val audio = server.blobAt(note["audio_storage_uri"] as String?)
        val text = when {
            typed != null -> typed
            audio != null -> "Audio received: ${audio.bytes.size} bytes of ${audio.contentType}, " +
                "${(note["duration_ms"] as Long) / 1000} seconds long."
            else -> fail(409, "no_audio", "Note $noteId has neither uploaded audio nor an on-device transcript")
        }
        transcripts.values.filter { it["note_id"] == noteId }.forEach { it["is_latest"] = false }
        val transcript = row(
            "id" to newId("tr"), "note_id" to noteId, "engine" to if (typed != null) "on_device" else "cloud",
            "source" to body.s("source"), "raw_transcript" to text, "cleaned_transcript" to text,
            "language" to note["device_locale"], "is_latest" to true, "rerun_of" to body.s("rerunOf"), "created_at" to now(),
        )
        transcripts[transcript["id"] as String] = transcript
        note["status"] = "transcribed"
        note["updated_at"] = transcript["created_at"]
        return transcript
    }

    private fun updateTranscript(noteId: String, transcriptId: String, body: Map<*, *>): Map<String, Any?> {
        note(noteId)
        val transcript = transcripts[transcriptId]?.takeIf { it["note_id"] == noteId }
            ?: fail(404, "transcript_not_found", "No transcript $transcriptId on note $noteId")
        body.s("cleanedTranscript")?.let { transcript["cleaned_transcript"] = it }
        body.s("rawTranscript")?.let { transcript["raw_transcript"] = it }
        transcript["updated_at"] = now()
        val facts = if (body.flag("reprocess", true)) extractFacts(mapOf("noteId" to noteId, "transcriptId" to transcriptId)) else null
        return ok("transcript" to transcript, "facts" to facts)
    }

    // Facts: events, people, places and follow-up questions read from a transcript

    private fun extractFacts(body: Map<*, *>): Map<String, Any?> {
        val noteId = note(body.s("noteId"))["id"] as String
        val transcript = body.s("transcriptId")?.let { transcripts[it] }
            ?: transcripts.values.lastOrNull { it["note_id"] == noteId && it["is_latest"] == true }
            ?: fail(409, "no_transcript", "Note $noteId has no transcript yet")
        forgetFacts(noteId)
        val text = transcript["cleaned_transcript"] as String
        val newEvents = mutableListOf<Row>()
        val newFollowups = mutableListOf<Row>()
        val names = mutableListOf<Pair<String, String>>()
        for (sentence in text.split(Regex("(?<=[.!?])\\s+|\\n+")).map { it.trim() }.filter { it.isNotEmpty() }) {
            names += namesIn(sentence, text)
            if (sentence.split(Regex("\\s+")).size < 3) continue
            val stamp = now()
            val event = row(
                "id" to newId("ev"), "title" to titleOf(sentence), "description" to sentence,
                "confidence" to 0.4, "uncertainty_note" to "No date or age given", "status" to "active",
                "created_at" to stamp, "updated_at" to stamp, "note_id" to noteId, "transcript_id" to transcript["id"],
            )
            dateFacts(sentence, event)
            events[event["id"] as String] = event
            newEvents += event
            if (event["start_date"] == null) {
                val followup = row(
                    "id" to newId("fq"), "event_id" to event["id"], "note_id" to noteId,
                    "question_text" to "When did this happen: \u201c${event["title"]}\u201d? A year or your age then is enough.",
                    "reason" to "missing_date", "status" to "pending", "created_at" to stamp, "updated_at" to stamp,
                )
                followups[followup["id"] as String] = followup
                newFollowups += followup
            }
        }
        val found = names.distinct().map { (type, name) ->
            val entity = entities.values.firstOrNull { it["type"] == type && (it["canonical_name"] as String).equals(name, true) }
                ?: row("id" to newId(type), "type" to type, "canonical_name" to name, "confidence" to 0.6, "created_at" to now())
                    .also { entities[it["id"] as String] = it }
            val notesMentioning = mentions.getOrPut(entity["id"] as String) { mutableSetOf() }.apply { add(noteId) }
            entity["confidence"] = minOf(0.95, 0.5 + 0.1 * notesMentioning.size)
            entity["updated_at"] = now()
            entity
        }
        notes.getValue(noteId)["status"] = "processed"
        return mapOf(
            "events" to newEvents, "followups" to newFollowups,
            "people" to found.filter { it["type"] == "person" }, "places" to found.filter { it["type"] == "place" },
        )
    }

    /** Drops what was read from a note before: its events, their follow-ups, and names only it mentioned. */
    private fun forgetFacts(noteId: String) {
        events.values.removeIf { it["note_id"] == noteId }
        followups.values.removeIf { it["note_id"] == noteId }
        mentions.values.forEach { it.remove(noteId) }
        mentions.entries.removeIf { (entityId, noteIds) -> noteIds.isEmpty().also { if (it) entities.remove(entityId) } }
    }

    fun titleOf(sentence: String): String {
        val plain = sentence.trimEnd('.', '!', '?')
        return if (plain.length <= 60) plain else plain.take(60).substringBeforeLast(' ') + "\u2026"
    }

    /** A year gives start_date ("1965"); "when I was 7" or "age 7" gives the age. */
    private fun dateFacts(text: String, event: Row): Boolean {
        val year = YEAR.find(text)?.value
        val age = AGE.find(text)?.groupValues?.get(1)?.toInt()
        if (year == null && age == null) return false
        year?.let { event["start_date"] = it }
        age?.let { event["age_start"] = it; event["age_end"] = it }
        event["confidence"] = if (year != null) 0.9 else 0.7
        event["uncertainty_note"] = if (year != null) null else "Dated by age only"
        event["updated_at"] = now()
        return true
    }

    /** Capitalised names: after in/at/to/from/near a place, else a person; "my mother" is a person too. */
    private fun namesIn(sentence: String, wholeText: String): List<Pair<String, String>> {
        val words = Regex("[\\p{L}'\u2019-]+|\\d+").findAll(sentence).map { it.value }.toList()
        val found = mutableListOf<Pair<String, String>>()
        var i = 0
        while (i < words.size) {
            val word = words[i]
            val kin = if (i > 0 && words[i - 1].equals("my", true)) KIN.firstOrNull { it == word.lowercase() } else null
            if (kin != null && words.getOrNull(i + 1)?.first()?.isUpperCase() != true) found += "person" to kin.replaceFirstChar { it.uppercase() }
            if (!word.first().isUpperCase() || word.length < 2 || word in STOP) { i++; continue }
            var end = i + 1
            while (end < words.size && words[end].first().isUpperCase() && words[end] !in STOP) end++
            val name = words.subList(i, end).joinToString(" ")
            val knownElsewhere = Regex("\\S\\s+${Regex.escape(words[i])}\\b").containsMatchIn(wholeText)
            if (i > 0 || end - i > 1 || knownElsewhere) {
                found += (if (i > 0 && words[i - 1].lowercase() in PLACE_WORDS) "place" else "person") to name
            }
            i = end
        }
        return found
    }

    // Timeline and follow-ups

    private fun event(eventId: String): Row = events[eventId] ?: fail(404, "event_not_found", "No event $eventId")

    fun sortedEvents(): List<Row> = events.values.sortedWith(
        compareBy({ it["start_date"] as String? ?: "9999" }, { it["age_start"] as Int? ?: 999 }, { it["created_at"] as String }),
    )

    private fun timeline(): Map<String, Any?> {
        val contradictions = events.values.filter { it["start_date"] != null }
            .groupBy { (it["title"] as String).lowercase() }.values
            .filter { same -> same.map { it["start_date"] }.distinct().size > 1 }
            .map { same ->
                mapOf(
                    "event_ids" to same.map { it["id"] },
                    "reason" to "\u201c${same[0]["title"]}\u201d is dated ${same.joinToString(" and ") { it["start_date"] as String }}",
                )
            }
        return mapOf("timeline" to mapOf("events" to sortedEvents(), "contradictions" to contradictions))
    }

    private fun setEventTime(event: Row, body: Map<*, *>): Row {
        event["start_date"] = body.s("startDate")
        event["age_start"] = body.n("ageStart")?.toInt()
        event["age_end"] = body.n("ageEnd")?.toInt() ?: event["age_start"]
        val dated = event["start_date"] != null || event["age_start"] != null
        event["confidence"] = if (dated) 1.0 else 0.4
        event["uncertainty_note"] = if (dated) null else "No date or age given"
        event["updated_at"] = now()
        if (dated) followups.values.filter { it["event_id"] == event["id"] && it["status"] == "pending" }
            .forEach { it["status"] = "resolved"; it["updated_at"] = event["updated_at"] }
        return event
    }

    private fun deleteEvent(event: Row) {
        events.remove(event["id"])
        followups.values.removeIf { it["event_id"] == event["id"] }
    }

    private fun answerFollowup(followupId: String, body: Map<*, *>): Row {
        val followup = followups[followupId] ?: fail(404, "followup_not_found", "No follow-up $followupId")
        val answer = body.s("answerText") ?: fail(400, "invalid_input", "answerText is required")
        followup["answer_text"] = answer
        followup["answer_note_id"] = body.s("answerNoteId")
        followup["status"] = "answered"
        followup["updated_at"] = now()
        events[followup["event_id"]]?.let { if (dateFacts(answer, it)) it["confidence"] = 0.8 }
        return followup
    }

    /** The storage URI a signed upload was completed for; the bytes must have been PUT there. */
    fun uploaded(body: Map<*, *>): String {
        val storageUri = body.s("storageUri") ?: "standin://${body.s("bucket")}/${body.s("objectPath")}"
        server.blobAt(storageUri) ?: fail(409, "upload_missing", "Nothing was uploaded to $storageUri")
        return storageUri
    }

    fun ok(vararg pairs: Pair<String, Any?>): Map<String, Any?> = mapOf("ok" to true, *pairs)

    companion object {
        private val YEAR = Regex("\\b(1[89]\\d\\d|20\\d\\d)\\b")
        private val AGE = Regex("\\b(?:aged?|when I was|at)\\s+(\\d{1,2})\\b", RegexOption.IGNORE_CASE)
        private val KIN = listOf(
            "mother", "father", "mom", "dad", "brother", "sister", "grandmother", "grandfather", "grandma", "grandpa",
            "wife", "husband", "son", "daughter", "aunt", "uncle", "cousin",
        )
        private val PLACE_WORDS = setOf("in", "at", "to", "from", "near", "into", "nach", "aus", "bei")
        private val STOP = setOf(
            "I", "I'm", "I've", "The", "A", "An", "My", "We", "He", "She", "They", "It", "Then", "When", "After",
            "Before", "And", "But", "In", "On", "At", "Our", "This", "That", "There", "Later", "Once", "One", "So",
            "Christmas", "Easter", "Im", "Am", "Mein", "Meine", "Wir", "Ich", "Der", "Die", "Das", "Als", "Dann",
            "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December",
        )
    }
}
