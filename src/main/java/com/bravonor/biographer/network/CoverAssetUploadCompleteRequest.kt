/*
 * Completion body for a cover asset upload; only assetId must be supplied.
 */
package com.bravonor.biographer.network

data class CoverAssetUploadCompleteRequest(
    val assetId: String,
    val storageUri: String? = null,
    val bucket: String? = null,
    val objectPath: String? = null,
)
