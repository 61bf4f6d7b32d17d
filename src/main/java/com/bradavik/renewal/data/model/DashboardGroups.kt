/*
 * Holds policies sorted into dashboard buckets; each bucket defaults to an empty list, so an empty
 * dashboard needs no arguments.
 */
package com.bradavik.renewal.data.model

data class DashboardGroups(
    val expiringWithin30: List<Policy> = emptyList(),
    val expiringWithin15: List<Policy> = emptyList(),
    val expiringWithin7: List<Policy> = emptyList(),
    val expired: List<Policy> = emptyList(),
    val activeDistant: List<Policy> = emptyList(),
    val drafts: List<Policy> = emptyList(),
    val renewed: List<Policy> = emptyList()
)
