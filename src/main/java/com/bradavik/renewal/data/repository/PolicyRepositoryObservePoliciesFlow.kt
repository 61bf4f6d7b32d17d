/*
 * Wraps a policy-list flow so that every collection forwards lists through
 * PolicyRepositoryObservePoliciesCollector; the mapping runs per collection, in the collector's
 * coroutine.
 */
package com.bradavik.renewal.data.repository

import com.bradavik.renewal.data.model.Policy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PolicyRepositoryObservePoliciesFlow(private val flow: Flow<List<Policy>>) : Flow<List<Policy>> {
    override suspend fun collect(collector: FlowCollector<List<Policy>>) {
        flow.collect(PolicyRepositoryObservePoliciesCollector(collector))
    }
}
