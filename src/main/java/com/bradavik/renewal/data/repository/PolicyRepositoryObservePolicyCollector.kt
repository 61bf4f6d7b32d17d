/*
 * Single-policy counterpart: passes each policy through PolicyDates.withRefreshedStatus before
 * forwarding it, and forwards a null emission as null.
 */
package com.bradavik.renewal.data.repository

import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.util.PolicyDates

import kotlinx.coroutines.flow.FlowCollector

class PolicyRepositoryObservePolicyCollector(
    private val collector: FlowCollector<Policy?>
) : FlowCollector<Policy?> {
    override suspend fun emit(value: Policy?) {
        collector.emit(value?.let { PolicyDates.withRefreshedStatus(it) })
    }
}
