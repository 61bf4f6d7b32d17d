package com.bradavik.renewal.data.model

/**
 * Every bucket defaults to empty, so callers may fill only the groups they compute.
 */
data class DashboardGroups(
    val expiring30: List<Policy> = emptyList(),
    val expiring15: List<Policy> = emptyList(),
    val expiring7: List<Policy> = emptyList(),
    val expired: List<Policy> = emptyList(),
    val active: List<Policy> = emptyList(),
    val drafts: List<Policy> = emptyList(),
    val renewed: List<Policy> = emptyList()
)
