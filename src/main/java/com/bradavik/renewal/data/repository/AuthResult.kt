/*
 * Outcome of an auth call: an Agent on sign-in, a plain success message, or an error message.
 */
package com.bradavik.renewal.data.repository

import com.bradavik.renewal.data.model.Agent

sealed class AuthResult {
    data class Success(val agent: Agent) : AuthResult()
    data class Ok(val message: String) : AuthResult()
    data class Error(val message: String) : AuthResult()
}
