/*
 * Response holding indexed people and places as two RemoteEntity lists, each an empty list by
 * default in the constructor.
 */
package com.bravonor.biographer.network

data class IndexResponse(
    val people: List<RemoteEntity> = emptyList(),
    val places: List<RemoteEntity> = emptyList(),
)
