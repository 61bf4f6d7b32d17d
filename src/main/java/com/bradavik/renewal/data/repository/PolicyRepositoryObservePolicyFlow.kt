/*
 * Wraps a nullable single-policy flow so that each collection routes its values through
 * PolicyRepositoryObservePolicyCollector, which refreshes every non-null emission.
 */
package com.bradavik.renewal.data.repository

import com.bradavik.renewal.data.model.Policy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PolicyRepositoryObservePolicyFlow(private val flow: Flow<Policy?>) : Flow<Policy?> {
    override suspend fun collect(collector: FlowCollector<Policy?>) {
        flow.collect(PolicyRepositoryObservePolicyCollector(collector))
    }
}
