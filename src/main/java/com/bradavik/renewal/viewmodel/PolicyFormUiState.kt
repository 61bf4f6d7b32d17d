package com.bradavik.renewal.viewmodel

import com.bradavik.renewal.data.util.PolicyDates
import java.util.UUID

/**
 * A fresh form gets a new policy id and today's issue date with its one-year expiry.
 */
data class PolicyFormUiState(
    val policyId: String = UUID.randomUUID().toString(),
    val title: String = "",
    val customerName: String = "",
    val customerEmail: String = "",
    val customerMobile: String = "",
    val customerNic: String = "",
    val addressLine1: String = "",
    val addressLine2: String = "",
    val addressLine3: String = "",
    val vehicleType: String = "",
    val vehicleNumber: String = "",
    val beneficiaryName: String = "",
    val beneficiaryNic: String = "",
    val beneficiaryRelationship: String = "",
    val nicFrontPath: String? = null,
    val nicRearPath: String? = null,
    val vrcPath: String? = null,
    val issueDate: String = PolicyDates.defaultIssueDate(),
    val expiryDate: String = PolicyDates.expiryFromIssue(issueDate),
    val createdAt: Long = 0,
    val renewedAt: Long? = null,
    val step: Int = 0,
    val isLoaded: Boolean = false,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val savedId: String? = null,
)
