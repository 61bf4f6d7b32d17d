/*
 * The three channels a reminder can go out through.
 */
package com.bradavik.renewal.data.model

enum class ReminderChannel { SMS, WHATSAPP, CALL }
