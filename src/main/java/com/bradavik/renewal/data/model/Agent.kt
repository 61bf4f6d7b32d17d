/*
 * Immutable agent account record holding contact details, a password hash, an enabled flag and
 * epoch-millisecond timestamps.
 */
package com.bradavik.renewal.data.model

data class Agent(
    val id: String,
    val fullName: String,
    val email: String,
    val mobile: String,
    val passwordHash: String,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val trialStartedAt: Long = System.currentTimeMillis(),
    val trialExpiresAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
