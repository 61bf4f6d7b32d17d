/*
 * Holds a cached license record whose fields all default to null, and decides offline validity
 * from its status and expiry time alone.
 */
package com.bradavik.renewal.data.prefs

data class LocalLicense(
    val licenseKey: String? = null,
    val status: String? = null,
    val expiresAt: Long? = null,
    val activatedAt: Long? = null,
    val lastValidatedAt: Long? = null,
    val message: String? = null,
) {
    /**
     * Local (offline) validity check: ACTIVE + not yet past [expiresAt].
     */
    fun isLocallyValid(now: Long = System.currentTimeMillis()): Boolean =
        status == "ACTIVE" && expiresAt != null && expiresAt > now
}
