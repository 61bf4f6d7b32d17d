/*
 * Gate outcomes: licensed, trial with days left and expiry millis, locked with display text and
 * license flag, or checking.
 */
package com.bradavik.renewal.data.repository

sealed class LicenseGateState {

    data object Licensed : LicenseGateState()

    data class Trial(val daysLeft: Int, val trialExpiresAt: Long) : LicenseGateState()

    data class Locked(val title: String, val message: String, val needsLicense: Boolean) : LicenseGateState()

    data object Checking : LicenseGateState()
}
