/*
 * Holds the values on offer for each book choice, read through Gson from snake_case JSON keys.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

/**
 * Each list defaults to empty when the object is built in Kotlin without it.
 */
data class LuluBookSelectionDimensions(
    @SerializedName("trim_sizes")
    val trimSizes: List<String> = emptyList(),
    val bindings: List<String> = emptyList(),
    @SerializedName("interior_types")
    val interiorTypes: List<String> = emptyList(),
    @SerializedName("print_qualities")
    val printQualities: List<String> = emptyList(),
    @SerializedName("cover_finishes")
    val coverFinishes: List<String> = emptyList()
)
