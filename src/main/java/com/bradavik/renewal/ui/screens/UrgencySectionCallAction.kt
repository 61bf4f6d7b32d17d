package com.bradavik.renewal.ui.screens

import com.bradavik.renewal.data.model.Policy

// Starts a call for the given policy
class UrgencySectionCallAction(
    private val onCall: (Policy) -> Unit,
    private val policy: Policy,
) : () -> Unit {
    override fun invoke() {
        // Every invocation passes the same policy given at construction.
        onCall(policy)
    }
}
