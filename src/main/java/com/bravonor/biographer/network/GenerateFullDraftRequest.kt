/*
 * Request body for full-draft generation, with languageMode set to "english" unless a caller
 * passes another value.
 */
package com.bravonor.biographer.network

data class GenerateFullDraftRequest(val languageMode: String = "english")
