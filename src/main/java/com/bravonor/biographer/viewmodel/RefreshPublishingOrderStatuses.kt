/*
 * Polls Lulu publishing order statuses, passing true, then sets the status only if polling
 * returns.
 */
package com.bravonor.biographer.viewmodel

internal suspend fun refreshAllLuluOrderStatuses(model: MainViewModel) {
    model.repository.pollLuluPublishingOrderStatuses(true)
    model._status.value = "Print order statuses refreshed"
}
