/*
 * Submits an audiobook order for a manuscript with voice sample and consent recording URIs, then
 * sets a status message.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.createAudiobookOrder(
    manuscriptId: String,
    voiceSampleUri: String,
    consentAudioUri: String,
) {
    repository.orderAudiobook(
        manuscriptId = manuscriptId,
        voiceSampleUri = voiceSampleUri,
        consentAudioUri = consentAudioUri,
    )
    _status.value = "Audiobook order submitted"
}
