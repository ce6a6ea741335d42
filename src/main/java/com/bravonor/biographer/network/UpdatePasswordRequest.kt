/*
 * Wraps one non-null new password string.
 */
package com.bravonor.biographer.network

data class UpdatePasswordRequest(val newPassword: String)
