package com.bradavik.renewal.data.repository

import com.bradavik.renewal.data.sync.CloudLicenseInfo

/**
 * A null expiry counts as inactive, and so does an expiry equal to now.
 */
private fun CloudLicenseInfo.isActive(): Boolean =
    status == "ACTIVE" && (expiresAt?.let { it > System.currentTimeMillis() } ?: false)
