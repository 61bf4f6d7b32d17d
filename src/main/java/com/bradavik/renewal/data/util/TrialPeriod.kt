/*
 * Computes a fixed 90-day trial window from a start time in epoch milliseconds. It reports whether
 * that window is still running and how many days remain.
 */
package com.bradavik.renewal.data.util

import java.util.concurrent.TimeUnit

/**
 * Free trial window.
 */
object TrialPeriod {
  const val DAYS = 90L

  val DURATION_MS: Long = TimeUnit.DAYS.toMillis(DAYS)

  fun expiresAt(startedAt: Long): Long = startedAt + DURATION_MS

  fun isActive(expiresAt: Long?, now: Long = System.currentTimeMillis()): Boolean =
    expiresAt != null && expiresAt > now

  fun daysLeft(expiresAt: Long?, now: Long = System.currentTimeMillis()): Int {
    if (expiresAt == null || expiresAt <= now) return 0
    val msLeft = expiresAt - now
    // Partial days round up, so 36 hours left gives 2.
    val days = Math.ceil(msLeft.toDouble() / TimeUnit.DAYS.toMillis(1)).toInt()
    return days.coerceAtLeast(1)
  }
}
