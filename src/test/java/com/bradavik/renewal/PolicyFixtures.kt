package com.bradavik.renewal

import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.util.PolicyDates
import java.time.LocalDate
import kotlinx.coroutines.runBlocking

/** Policies for the policy screen and rule tests. */
object PolicyFixtures {
    /** A policy that passes savePolicy's full validation, expiring [days] from today; its id is [name]. */
    fun policy(agentId: String, name: String, days: Long, mobile: String = "0771234567", nic: String = "901234567V", vehicle: String = "CAB-1234") =
        Policy(
            id = name, agentId = agentId, isDraft = false, title = "MR", customerName = name,
            customerEmail = "c@example.com", customerMobile = mobile, customerNic = nic,
            addressLine1 = "1 Main St", addressLine2 = "Kandy", addressLine3 = "Central", vehicleType = "CAR",
            vehicleNumber = vehicle, beneficiaryName = "Ben", beneficiaryNic = "911234567V",
            beneficiaryRelationship = "SPOUSE", nicFrontPath = null, nicRearPath = null, vrcPath = null,
            issueDate = PolicyDates.format(LocalDate.now().plusDays(days).minusYears(1)),
            expiryDate = PolicyDates.format(LocalDate.now().plusDays(days)), status = "ACTIVE",
        )

    /** Saves through the app's repository, as the form does. */
    fun save(p: Policy, asDraft: Boolean = false): Policy =
        runBlocking { TestApp.app.policyRepository.savePolicy(p, asDraft).getOrThrow() }
}
