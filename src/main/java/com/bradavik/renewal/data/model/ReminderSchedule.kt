/*
 * Reminder lead days, default 30, 15, 7 and 1, with an on/off flag.
 */
package com.bradavik.renewal.data.model

data class ReminderSchedule(val daysBefore: List<Int> = listOf(30, 15, 7, 1), val enabled: Boolean = true)
