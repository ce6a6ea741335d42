/*
 * Passes an event's start date and age range, each possibly null, to the repository, then sets the
 * status if that call returns.
 */
package com.bravonor.biographer.viewmodel

internal class UpdateEventTimeAction(
    private val model: MainViewModel,
    private val eventId: String,
    private val startDate: String?,
    private val ageStart: Int?,
    private val ageEnd: Int?,
) {
    suspend fun execute() {
        model.repository.updateEventTime(eventId, startDate, ageStart, ageEnd)
        model._status.value = "Updated timeline position"
    }
}
