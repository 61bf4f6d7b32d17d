/*
 * Weekly and monthly retention reports, each null until loaded; loading starts true.
 */
package com.bradavik.renewal.viewmodel

import com.bradavik.renewal.data.model.RetentionReport

data class ReportsUiState(
    val weekly: RetentionReport? = null,
    val monthly: RetentionReport? = null,
    val loading: Boolean = true,
)
