/*
 * Response that pairs a cover asset record with its upload URL details, and either one may be
 * null.
 */
package com.bravonor.biographer.network

data class CoverAssetUploadUrlResponse(
    val asset: RemoteCoverAsset?,
    val upload: AudioUploadUrlResponse?
)
