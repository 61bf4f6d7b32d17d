/*
 * Bundles a labelled period's renewal, lapse and active counts with its policy list.
 */
package com.bradavik.renewal.data.model

data class RetentionReport(
    val periodLabel: String,
    val upcomingRenewals: Int,
    val renewedCount: Int,
    val lapsedCount: Int,
    val activeCount: Int,
    val policies: List<Policy>,
)
