/*
 * Request body for getting a cover asset upload URL; the file name is optional.
 */
package com.bravonor.biographer.network

data class CoverAssetUploadUrlRequest(
    val fileName: String? = null
)
