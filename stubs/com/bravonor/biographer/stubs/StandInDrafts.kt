// Part of the stand-in for the app's backend (which can't be had here): drafts as queued jobs that
// jobs/run_mine runs, writing Markdown manuscript versions from the user's own transcripts and
// events (no language model); and the data export.
package com.bravonor.biographer.stubs

internal fun StandInUser.dispatchDrafts(q: StandInRequest): Any? {
    val body = q.json
    q.at("POST", "generate_outline")?.let { return enqueue("generate_outline", body, null) }
    q.at("POST", "generate_chapter")?.let {
        return enqueue("generate_chapter", body, body.s("chapterKey") ?: fail(400, "invalid_input", "chapterKey is required"))
    }
    q.at("POST", "generate_full_draft")?.let { return enqueue("generate_full_draft", body, null) }
    q.at("GET", "jobs")?.let {
        val limit = q.query["limit"]?.toIntOrNull() ?: 50
        return mapOf("jobs" to jobs.values.sortedByDescending { it["created_at"] as String }.take(limit))
    }
    q.at("POST", "jobs/run_mine")?.let {
        val picked = jobs.values.filter { it["status"] == "queued" }.take(body.n("limit")?.toInt() ?: 1)
        picked.forEach { runJob(it) }
        return mapOf(
            "processed" to picked.size, "worker_id" to WORKER,
            "results" to picked.map { mapOf("id" to it["id"], "status" to it["status"], "error" to it["error_text"]) },
        )
    }
    q.at("POST", "jobs/*/cancel")?.let { (jobId) ->
        val job = jobs[jobId] ?: fail(404, "job_not_found", "No job $jobId")
        if (job["status"] != "queued" && job["status"] != "processing") fail(409, "job_not_active", "Job $jobId is ${job["status"]}")
        val stamp = now()
        job.putAll(
            mapOf(
                "status" to "failed", "error_text" to "Cancelled by user", "finished_at" to stamp, "updated_at" to stamp,
                "result_json" to mapOf("cancelled" to true, "reason" to "Cancelled by user", "cancelled_at" to stamp),
            ),
        )
        return ok("job" to job)
    }
    q.at("GET", "manuscripts")?.let { return mapOf("versions" to manuscripts.values.sortedByDescending { it["created_at"] as String }) }
    q.at("DELETE", "manuscripts/*")?.let { (manuscriptId) ->
        manuscripts.remove(manuscriptId) ?: fail(404, "manuscript_not_found", "No manuscript $manuscriptId")
        return ok("deleted" to manuscriptId)
    }
    q.at("GET", "export_data")?.let {
        return mapOf(
            "format" to (q.query["format"] ?: "json"), "exported_at" to now(), "user" to mapOf("id" to id, "email" to email),
            "notes" to notes.values.toList(), "transcripts" to transcripts.values.toList(), "events" to sortedEvents(),
            "followups" to followups.values.toList(), "entities" to entities.values.toList(), "images" to images.values.toList(),
            "cover_assets" to coverAssets.values.toList(), "jobs" to jobs.values.toList(),
            "manuscripts" to manuscripts.values.toList(), "publishing_orders" to orders.values.toList(),
        )
    }
    return null
}

private const val WORKER = "standin-worker"

private fun StandInUser.enqueue(jobType: String, body: Map<*, *>, chapterKey: String?): Map<String, Any?> {
    val pipelineId = newId("pipe")
    val stamp = now()
    val payload = row("languageMode" to (body.s("languageMode") ?: "english"), "pipelineId" to pipelineId)
    chapterKey?.let { payload["chapterKey"] = it }
    val job = row(
        "id" to newId("job"), "job_type" to jobType, "status" to "queued", "payload_json" to payload, "attempt_count" to 0,
        "max_attempts" to 1, "run_at" to stamp, "created_at" to stamp, "updated_at" to stamp,
    )
    jobs[job["id"] as String] = job
    return mapOf("async" to true, "job" to job, "pipeline_id" to pipelineId, "mode" to "queued")
}

private fun StandInUser.runJob(job: Row) {
    job["status"] = "processing"
    job["worker_id"] = WORKER
    job["started_at"] = now()
    job["attempt_count"] = (job["attempt_count"] as Int) + 1
    val payload = job["payload_json"] as Map<*, *>
    val language = payload.s("languageMode") ?: "english"
    val chapterKey = payload.s("chapterKey")
    val draftType = (job["job_type"] as String).removePrefix("generate_").removeSuffix("_draft")
    val markdown = if (transcripts.values.none { it["is_latest"] == true }) null else when (draftType) {
        "outline" -> outlineMarkdown(language)
        "chapter" -> "# ${label("Chapter", language)}: $chapterKey\n\n" + chapterMarkdown(chapterKey!!, language)
        else -> "# ${label("My Life Story", language)}\n\n" +
            (chapters().keys + listOfNotNull("undated".takeIf { notesWithoutEvents().isNotEmpty() }))
                .joinToString("\n") { "## ${label(it, language)}\n\n" + chapterMarkdown(it, language) }
    }
    val stamp = now()
    if (markdown == null) {
        job.putAll(mapOf("status" to "failed", "error_text" to "No memories yet: record or type one first"))
    } else {
        val manuscript = row(
            "id" to newId("ms"), "draft_type" to draftType, "chapter_key" to chapterKey, "language_mode" to language,
            "content_markdown" to markdown, "created_at" to stamp,
        )
        manuscripts[manuscript["id"] as String] = manuscript
        job["status"] = "completed"
        job["result_json"] = mapOf(
            "manuscript_id" to manuscript["id"], "pipeline_id" to payload["pipelineId"], "characters" to markdown.length,
        )
    }
    job["finished_at"] = stamp
    job["updated_at"] = stamp
}

/** Chapters by decade of the event dates ("1960s"), then "undated"; each with its events and source notes. */
private fun StandInUser.chapters(): Map<String, List<Row>> =
    sortedEvents().groupBy { event -> (event["start_date"] as String?)?.take(4)?.toIntOrNull()?.let { "${it / 10 * 10}s" } ?: "undated" }

private fun StandInUser.outlineMarkdown(language: String): String = buildString {
    append("# ${label("Outline", language)}\n")
    for ((key, chapterEvents) in chapters()) {
        append("\n## ${label(key, language)}\n\n")
        chapterEvents.forEach { append("- ${it["start_date"] ?: it["age_start"]?.let { age -> "age $age" } ?: label("undated", language)}: ${it["title"]}\n") }
    }
    val loose = notesWithoutEvents()
    if (loose.isNotEmpty()) append("\n## ${label("Other memories", language)}\n\n").also { loose.forEach { append("- ${textOf(it).take(80)}\n") } }
}

/** A chapter: the events of its key (the decade, or any event mentioning the key) and their text. */
private fun StandInUser.chapterMarkdown(key: String, language: String): String {
    val chapterEvents = chapters()[key] ?: sortedEvents().filter {
        (it["title"] as String).contains(key, true) || (it["description"] as String).contains(key, true)
    }
    val loose = if (key == "undated") notesWithoutEvents() else emptyList()
    if (chapterEvents.isEmpty() && loose.isEmpty()) return "_${label("No memory mentions this yet.", language)}_\n"
    return buildString {
        chapterEvents.forEach { append("- **${it["start_date"] ?: label("undated", language)}** ${it["title"]}\n") }
        if (chapterEvents.isNotEmpty()) append("\n${chapterEvents.joinToString(" ") { it["description"] as String }}\n")
        loose.forEach { append("\n${textOf(it)}\n") }
    }
}

private fun StandInUser.notesWithoutEvents(): List<String> =
    notes.keys.filter { noteId -> events.values.none { it["note_id"] == noteId } && textOf(noteId).isNotEmpty() }

private fun StandInUser.textOf(noteId: String): String =
    transcripts.values.lastOrNull { it["note_id"] == noteId && it["is_latest"] == true }?.get("cleaned_transcript") as String? ?: ""

private val GERMAN = mapOf(
    "Outline" to "Gliederung", "Chapter" to "Kapitel", "My Life Story" to "Meine Lebensgeschichte", "undated" to "ohne Datum",
    "Other memories" to "Weitere Erinnerungen", "No memory mentions this yet." to "Noch keine Erinnerung dazu.",
)

private fun label(text: String, language: String) = if (language == "german") GERMAN[text] ?: text else text
