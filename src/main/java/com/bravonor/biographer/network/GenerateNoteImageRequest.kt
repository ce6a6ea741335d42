/*
 * Request body that carries only the prompt text for generating a note image.
 */
package com.bravonor.biographer.network

data class GenerateNoteImageRequest(val prompt: String)
