/*
 * Holds one cloud license record; every field has a default, so it builds with no arguments.
 */
package com.bradavik.renewal.data.sync

data class CloudLicenseInfo(
    val id: String = "",
    val licenseKey: String = "",
    val agentId: String? = null,
    val issuedAt: Long = 0,
    val activatedAt: Long? = null,
    val expiresAt: Long? = null,
    val status: String = "",
    val notes: String? = null
)
