/*
 * Checks entered email, mobile, NIC and vehicle strings against fixed formats, and rewrites mobile
 * numbers with a +94 prefix. Each check trims the input or keeps only its digits first.
 */
package com.bradavik.renewal.data.util

import java.util.regex.Pattern

object Validators {
  private val EMAIL = Pattern.compile("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
  private val NIC_OLD = Pattern.compile("^[0-9]{9}[VvXx]$")
  private val NIC_NEW = Pattern.compile("^[0-9]{12}$")
  /**
   * Allows up to two letter groups of two or three letters before four digits, as "WP CAB 1234",
   * or one to three digits before four, as "12-3456".
   */
  private val VEHICLE = Pattern.compile("^(([A-Za-z]{2,3}[\\s-]?)?[A-Za-z]{2,3}[\\s-]?[0-9]{4}|[0-9]{1,3}[\\s-]?[0-9]{4})$")

  fun isEmail(value: String) = EMAIL.matcher(value.trim()).matches()

  fun isMobile(value: String): Boolean {
    // Only the digit count and prefix are checked, so any nine digits pass.
    val digits = value.filter { it.isDigit() }
    return when {
      digits.length == 10 && digits.startsWith("0") -> true
      digits.length == 9 -> true
      digits.length == 11 && digits.startsWith("94") -> true
      digits.length == 12 && digits.startsWith("94") -> true
      else -> false
    }
  }

  fun isNic(value: String): Boolean {
    val v = value.trim()
    return NIC_OLD.matcher(v).matches() || NIC_NEW.matcher(v).matches()
  }

  fun isVehicleNumber(value: String): Boolean =
    VEHICLE.matcher(value.trim().uppercase()).matches()

  /** Normalises a Sri Lankan phone number to +94XXXXXXXXX format. */
  fun normalizeMobile(raw: String): String {
    var digits = raw.filter { it.isDigit() || it == '+' }
    if (!digits.startsWith("+")) {
      digits = when {
        digits.length == 10 && digits.startsWith("0") -> "+94" + digits.drop(1)
        digits.length == 9 -> "+94$digits"
        digits.length == 11 && digits.startsWith("94") -> "+$digits"
        // A trunk zero after 94 is dropped, so 940771234567 becomes +94771234567.
        digits.length == 12 && digits.startsWith("940") -> "+94" + digits.drop(3)
        else -> digits
      }
    }
    return digits
  }
}
