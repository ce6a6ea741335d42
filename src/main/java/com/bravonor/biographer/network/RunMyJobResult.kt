/*
 * Reports the outcome of one processed job, with an optional error message.
 */
package com.bravonor.biographer.network

data class RunMyJobResult(
    val id: String,
    val status: String,
    val error: String? = null
)
