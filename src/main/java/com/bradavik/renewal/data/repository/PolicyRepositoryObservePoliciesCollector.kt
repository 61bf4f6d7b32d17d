/*
 * Wraps a downstream collector so that each emitted list reaches it with every policy first passed
 * through PolicyDates.withRefreshedStatus; list order and size are kept.
 */
package com.bradavik.renewal.data.repository

import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.util.PolicyDates

import kotlinx.coroutines.flow.FlowCollector

class PolicyRepositoryObservePoliciesCollector(
    private val collector: FlowCollector<List<Policy>>
) : FlowCollector<List<Policy>> {
    override suspend fun emit(value: List<Policy>) {
        collector.emit(value.map { PolicyDates.withRefreshedStatus(it) })
    }
}
