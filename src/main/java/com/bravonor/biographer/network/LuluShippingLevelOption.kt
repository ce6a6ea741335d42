/*
 * One shipping level choice: a required code, with label and description optional.
 */
package com.bravonor.biographer.network

data class LuluShippingLevelOption(
    val code: String,
    val label: String? = null,
    val description: String? = null,
)
