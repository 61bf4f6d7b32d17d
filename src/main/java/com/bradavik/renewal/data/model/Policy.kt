package com.bradavik.renewal.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One motor policy. Dates are ISO "yyyy-MM-dd" text; createdAt 0 marks a policy not saved yet.
 */
@Entity(tableName = "policies")
data class Policy(
    @PrimaryKey val id: String,
    val agentId: String,
    val isDraft: Boolean,
    val title: String,
    val customerName: String,
    val customerEmail: String,
    val customerMobile: String,
    val customerNic: String,
    val addressLine1: String,
    val addressLine2: String,
    val addressLine3: String,
    val vehicleType: String,
    val vehicleNumber: String,
    val beneficiaryName: String,
    val beneficiaryNic: String,
    val beneficiaryRelationship: String,
    val nicFrontPath: String?,
    val nicRearPath: String?,
    val vrcPath: String?,
    val issueDate: String,
    val expiryDate: String,
    val status: String,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val renewedAt: Long? = null,
)
