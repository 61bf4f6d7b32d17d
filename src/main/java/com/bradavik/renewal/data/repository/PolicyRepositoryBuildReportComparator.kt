/*
 * Orders policies by ascending expiryDate through compareValues, which treats null as the smallest
 * value.
 */
package com.bradavik.renewal.data.repository

import com.bradavik.renewal.data.model.Policy

import kotlin.comparisons.compareValues

class PolicyRepositoryBuildReportComparator : Comparator<Policy> {
    override fun compare(a: Policy, b: Policy): Int =
        compareValues(a.expiryDate, b.expiryDate)
}
