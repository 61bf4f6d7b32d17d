package com.bradavik.renewal.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.util.Validators

/**
 * Opens the dialer on the policy's customer mobile, as the detail screen's call button does, but
 * without logging the call. An invalid number or a missing dialer shows a toast instead.
 */
fun dialCustomer(context: Context, policy: Policy) {
    val mobile = policy.customerMobile.trim()
    if (!Validators.isMobile(mobile)) {
        Toast.makeText(context, "No valid mobile number on this policy", Toast.LENGTH_SHORT).show()
        return
    }
    val dial = Validators.normalizeMobile(mobile)
    val intent = Intent(Intent.ACTION_DIAL).apply {
        data = Uri.parse("tel:$dial")
    }
    runCatching {
        context.startActivity(intent)
    }.onFailure {
        Toast.makeText(context, "Unable to open dialer", Toast.LENGTH_SHORT).show()
    }
}
