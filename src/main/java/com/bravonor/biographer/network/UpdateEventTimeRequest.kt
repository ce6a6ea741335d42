/*
 * Every field defaults to null, so callers may set any subset of start date and age bounds.
 */
package com.bravonor.biographer.network

data class UpdateEventTimeRequest(
    val startDate: String?   = null,
    val ageStart:  Int?      = null,
    val ageEnd:    Int?      = null
)
