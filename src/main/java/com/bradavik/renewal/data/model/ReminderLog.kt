package com.bradavik.renewal.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One reminder sent to a customer; channel holds a [ReminderChannel] name.
 */
@Entity(tableName = "reminder_logs")
data class ReminderLog(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "policy_id") val policyId: String,
    @ColumnInfo(name = "agent_id") val agentId: String,
    val channel: String,
    val message: String,
    @ColumnInfo(name = "days_before_expiry") val daysBeforeExpiry: Int?,
    @ColumnInfo(name = "sent_at") val sentAt: Long = System.currentTimeMillis(),
)
