/*
 * Clears failed publishing orders through the repository, then updates status.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun MainViewModel.clearFailedLuluOrders() {
    repository.clearFailedPublishingOrders()
    _status.value = "Cleared failed publishing orders"
}
