package com.bradavik.renewal.ui.screens

import android.content.Context
import com.bradavik.renewal.data.model.Policy

// Reference to dialCustomer bound to a fixed context
class DialCustomerRef2(private val context: Context) : (Policy) -> Unit {
    override fun invoke(policy: Policy) {
        // Always uses the context captured at construction, never a caller's.
        dialCustomer(context, policy)
    }
}
