/*
 * Updates the password via the repository, setting the status only if that call returns.
 */
package com.bravonor.biographer.viewmodel

internal class UpdatePasswordAction(
    private val model: MainViewModel,
    private val newPassword: String,
) {
    suspend fun execute() {
        model.repository.updatePassword(newPassword)
        model._status.value = "Password updated"
    }
}
