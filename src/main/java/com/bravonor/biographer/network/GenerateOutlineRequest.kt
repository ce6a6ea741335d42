/*
 * Request body for outline generation, with languageMode set to "english" unless a caller passes
 * another value.
 */
package com.bravonor.biographer.network

data class GenerateOutlineRequest(val languageMode: String = "english")
