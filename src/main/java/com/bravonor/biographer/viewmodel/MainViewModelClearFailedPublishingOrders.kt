package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.clearFailedPublishingOrders() {
    // If this throws, the status message is not updated.
    repository.clearFailedPublishingOrders()
    _status.value = "Cleared failed publishing orders"
}
