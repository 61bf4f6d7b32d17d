package com.bradavik.renewal.ui.screens

import com.bradavik.renewal.data.model.Policy

// Opens the given policy by its id
class UrgencySectionOpenAction(
    private val onOpen: (String) -> Unit,
    private val policy: Policy,
) : () -> Unit {
    override fun invoke() {
        // Only the id is passed on; the policy is fixed at construction.
        onOpen(policy.id)
    }
}
