package com.bradavik.renewal.ui.screens

import android.content.Context
import com.bradavik.renewal.data.model.Policy

/**
 * Dials the customer of the given policy using the captured context.
 */
private class DialCustomerAction(private val context: Context) : (Policy) -> Unit {
    /**
     * Only the policy varies per call; the context is fixed at construction.
     */
    override fun invoke(p: Policy) {
        dialCustomer(context, p)
    }
}
