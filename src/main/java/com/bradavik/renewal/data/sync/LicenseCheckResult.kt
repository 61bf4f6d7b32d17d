/*
 * Carries one license check outcome; only ok, licensed and message are required, and the license
 * and trial fields default to null or false.
 */
package com.bradavik.renewal.data.sync

data class LicenseCheckResult(
    val ok: Boolean,
    val licensed: Boolean,
    val message: String,
    val license: CloudLicenseInfo? = null,
    val accessGranted: Boolean = false,
    val onTrial: Boolean = false,
    val trialStartedAt: Long? = null,
    val trialExpiresAt: Long? = null,
    val trialDaysLeft: Int? = null
)
