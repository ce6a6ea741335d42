/*
 * Response giving the storage location and upload URL, plus optional signed path and token.
 */
package com.bravonor.biographer.network

data class AudioUploadUrlResponse(
    val bucket: String,
    val objectPath: String,
    val uploadUrl: String,
    val signedPath: String?,
    val token: String?,
    val storageUri: String,
)
