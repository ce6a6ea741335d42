/*
 * Response body that holds a list of remote cover assets.
 */
package com.bravonor.biographer.network

data class CoverAssetsResponse(
    val assets: List<RemoteCoverAsset>
)
