/*
 * Describes one book preset, meaning a print configuration of binding, trim, paper, cover finish
 * and page limits. It is parsed with Gson: each SerializedName maps a snake_case JSON key such as
 * trim_size onto a camelCase property, while id, label, description, binding and regions match by
 * name.
 */
package com.bravonor.biographer.network

import com.google.gson.annotations.SerializedName

/**
 * When built from Kotlin, only id and label must be given; every other property defaults to null,
 * and regions defaults to an empty list.
 */
data class LuluBookPresetOption(
    val id: String,
    val label: String,
    val description: String? = null,
    val binding: String? = null,
    @SerializedName("interior_type")
    val interiorType: String? = null,
    @SerializedName("print_quality")
    val printQuality: String? = null,
    @SerializedName("trim_size")
    val trimSize: String? = null,
    @SerializedName("paper_type")
    val paperType: String? = null,
    @SerializedName("paper_stock")
    val paperStock: String? = null,
    @SerializedName("paper_tone")
    val paperTone: String? = null,
    @SerializedName("cover_finish")
    val coverFinish: String? = null,
    @SerializedName("lulu_bind_type")
    val luluBindType: String? = null,
    @SerializedName("min_page_count")
    val minPageCount: Int? = null,
    @SerializedName("max_page_count")
    val maxPageCount: Int? = null,
    @SerializedName("pod_package_id")
    val podPackageId: String? = null,
    val regions: List<String> = emptyList()
)
