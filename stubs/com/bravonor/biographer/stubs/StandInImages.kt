// Part of the stand-in for the app's backend (which can't be had here): note images and book cover
// assets. Uploads (signed URL or multipart) are kept by the stand-in, which serves them at their
// view_url; "generate" and "edit" render a small PNG of their own (no image model), and captions
// are made from what is known about the picture.
package com.bravonor.biographer.stubs

private const val CAPTION_MODEL = "standin-captioner"

internal fun StandInUser.dispatchImages(q: StandInRequest): Any? {
    val body = q.json
    q.at("GET", "notes/*/images")?.let { (noteId) -> note(noteId); return mapOf("images" to imagesOf(noteId)) }
    q.at("POST", "notes/*/images/upload_url")?.let { (noteId) -> return pendingUpload(images, "img", note(noteId)["id"], body) }
    q.at("POST", "notes/*/images/upload_complete")?.let { (noteId) ->
        return ok("image" to ready(image(noteId, body.s("imageId")), uploaded(body)))
    }
    q.at("POST", "notes/*/images/upload")?.let { (noteId) -> return ok("image" to multipartImage(q, images, "img", note(noteId)["id"])) }
    q.at("POST", "notes/*/images/generate")?.let { (noteId) ->
        return ok("image" to rendered(newImage(images, "img", note(noteId)["id"], "generated", prompt(body), null), null))
    }
    q.at("POST", "notes/*/images/edit")?.let { (noteId) ->
        val source = image(noteId, body.s("sourceImageId"))
        val image = newImage(images, "img", noteId, "edited", prompt(body), source["id"])
        return ok("image" to rendered(image, server.blobAt(source["storage_uri"] as String?)?.bytes))
    }
    q.at("PUT", "notes/*/images/*/caption")?.let { (noteId, imageId) ->
        val text = body.s("captionText") ?: fail(400, "invalid_input", "captionText is required")
        return ok("image" to caption(image(noteId, imageId), text, "user"))
    }
    q.at("POST", "notes/*/images/*/recaption")?.let { (noteId, imageId) ->
        val image = image(noteId, imageId)
        return ok("image" to caption(image, autoCaption(image), CAPTION_MODEL))
    }
    q.at("POST", "notes/*/images/recaption_uncaptioned")?.let { (noteId) ->
        val picked = imagesOf(note(noteId)["id"] as String).filter {
            body.flag("force", false) || (it["caption_text"] as String?).isNullOrBlank() ||
                (body.flag("includeFailed", true) && it["caption_status"] == "failed")
        }
        picked.forEach { caption(it, autoCaption(it), CAPTION_MODEL) }
        return ok("recaptioned" to picked.size)
    }
    q.at("DELETE", "notes/*/images/*")?.let { (noteId, imageId) ->
        images.remove(image(noteId, imageId)["id"])
        return ok("deleted" to imageId)
    }
    q.at("GET", "cover_assets")?.let { return mapOf("assets" to coverAssets.values.sortedByDescending { it["created_at"] as String }) }
    q.at("POST", "cover_assets/generate")?.let {
        return ok("asset" to rendered(newImage(coverAssets, "cover", null, "generated", prompt(body), null), null))
    }
    q.at("POST", "cover_assets/upload_url")?.let { return pendingUpload(coverAssets, "cover", null, body) }
    q.at("POST", "cover_assets/upload_complete")?.let {
        val asset = coverAssets[body.s("assetId")] ?: fail(404, "asset_not_found", "No cover asset ${body.s("assetId")}")
        return ok("asset" to ready(asset, uploaded(body)))
    }
    q.at("POST", "cover_assets/upload")?.let { return ok("asset" to multipartImage(q, coverAssets, "cover", null)) }
    q.at("DELETE", "cover_assets/*")?.let { (assetId) ->
        coverAssets.remove(assetId) ?: fail(404, "asset_not_found", "No cover asset $assetId")
        return ok("deleted" to assetId)
    }
    return null
}

private fun prompt(body: Map<*, *>) = body.s("prompt") ?: fail(400, "invalid_input", "prompt is required")

internal fun StandInUser.imagesOf(noteId: String) = images.values.filter { it["note_id"] == noteId }

private fun StandInUser.image(noteId: String, imageId: String?): Row =
    images[imageId]?.takeIf { it["note_id"] == noteId } ?: fail(404, "image_not_found", "No image $imageId on note $noteId")

/** A note image row (RemoteNoteImage; absent keys read as null); a cover asset (RemoteCoverAsset) is one without a note. */
private fun StandInUser.newImage(into: MutableMap<String, Row>, prefix: String, noteId: Any?, kind: String, prompt: String?, originId: Any?): Row {
    val stamp = now()
    val image = row(
        "id" to newId(prefix), "user_id" to id, "note_id" to noteId, "origin_image_id" to originId, "kind" to kind,
        "status" to "pending", "prompt" to prompt, "model_name" to prompt?.let { "standin-renderer" },
        "created_at" to stamp, "updated_at" to stamp,
    )
    into[image["id"] as String] = image
    return image
}

private fun StandInUser.pendingUpload(into: MutableMap<String, Row>, prefix: String, noteId: Any?, body: Map<*, *>): Map<String, Any?> {
    val image = newImage(into, prefix, noteId, "uploaded", null, null)
    image["status"] = "pending_upload"
    image["file_name"] = body.s("fileName")
    val upload = server.signedUpload(if (noteId == null) "covers" else "images", "$id/${image["id"]}/${body.s("fileName") ?: "image"}")
    return mapOf((if (noteId == null) "asset" else "image") to image, "upload" to upload)
}

private fun StandInUser.multipartImage(q: StandInRequest, into: MutableMap<String, Row>, prefix: String, noteId: Any?): Row {
    val file = q.filePart()
    val image = newImage(into, prefix, noteId, "uploaded", null, null)
    image["file_name"] = file.fileName
    val storageUri = "standin://${if (noteId == null) "covers" else "images"}/$id/${image["id"]}/${file.fileName}"
    server.storeBlob(storageUri, file.bytes, file.contentType)
    return ready(image, storageUri)
}

private fun StandInUser.rendered(image: Row, source: ByteArray?): Row {
    val storageUri = "standin://${if (image["note_id"] == null) "covers" else "images"}/$id/${image["id"]}.png"
    image["provider_request_id"] = newId("render")
    server.storeBlob(storageUri, renderPng(image["prompt"] as String, source), "image/png")
    return ready(image, storageUri)
}

private fun StandInUser.ready(image: Row, storageUri: String): Row {
    image["storage_uri"] = storageUri
    image["view_url"] = server.viewUrl(storageUri)
    image["status"] = "ready"
    return caption(image, autoCaption(image), CAPTION_MODEL)
}

private fun caption(image: Row, text: String, model: String): Row {
    image["caption_text"] = text
    image["caption_status"] = "ready"
    image["caption_model_name"] = model
    image["caption_updated_at"] = now()
    image["updated_at"] = image["caption_updated_at"]
    return image
}

/** A caption from what is known: the prompt, or the file and the memory the photo belongs to. */
private fun StandInUser.autoCaption(image: Row): String {
    image["prompt"]?.let { return "${if (image["kind"] == "edited") "Edited image" else "Image"}: $it" }
    val blob = server.blobAt(image["storage_uri"] as String?)
    val size = blob?.let { imageSize(it.bytes) ?: "${it.bytes.size} bytes" } ?: "not uploaded"
    val memory = transcripts.values.lastOrNull { it["note_id"] == image["note_id"] && it["is_latest"] == true }
        ?.let { " for \u201c${titleOf(it["cleaned_transcript"] as String)}\u201d" } ?: ""
    return "Photo ${image["file_name"] ?: ""} ($size)$memory".replace("  ", " ")
}
