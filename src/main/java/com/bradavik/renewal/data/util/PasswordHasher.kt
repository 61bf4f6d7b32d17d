package com.bradavik.renewal.data.util

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Salted SHA-256: a hash reads "<salt hex>:<hex of SHA-256(salt hex + password)>".
 */
object PasswordHasher {
    private val random = SecureRandom()

    fun hash(password: String): String {
        val salt = ByteArray(16).also { random.nextBytes(it) }.toHex()
        return "$salt:${digest(salt, password)}"
    }

    /** A stored value without a salt separator never matches. */
    fun matches(password: String, hash: String): Boolean {
        val salt = hash.substringBefore(':', missingDelimiterValue = "")
        if (salt.isEmpty()) return false
        return MessageDigest.isEqual(hash.toByteArray(), "$salt:${digest(salt, password)}".toByteArray())
    }

    private fun digest(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray(Charsets.UTF_8)).toHex()

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
