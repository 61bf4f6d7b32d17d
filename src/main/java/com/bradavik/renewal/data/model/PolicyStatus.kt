/*
 * The five states a policy can be in, draft through active.
 */
package com.bradavik.renewal.data.model

enum class PolicyStatus { DRAFT, RENEWED, EXPIRED, EXPIRING_SOON, ACTIVE }
