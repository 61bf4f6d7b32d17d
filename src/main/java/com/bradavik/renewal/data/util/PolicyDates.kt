package com.bradavik.renewal.data.util

import com.bradavik.renewal.data.model.DashboardGroups
import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.model.PolicyStatus
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Date and status helpers.
 *
 * Dates are stored as ISO strings ("yyyy-MM-dd") so they're sortable as plain
 * text and timezone-free.
 */
object PolicyDates {

    val FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    val DISPLAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy")

    fun format(date: LocalDate): String = date.format(FMT)

    /**
     * Any parse failure, including a malformed or blank string, yields null rather than throwing.
     */
    fun parse(value: String): LocalDate? = try {
        LocalDate.parse(value, FMT)
    } catch (t: Throwable) { null }

    fun display(value: String): String = parse(value)?.format(DISPLAY) ?: value

    /** Default issue date for the quick entry form = today. */
    fun defaultIssueDate(): String = format(LocalDate.now())

    /** One-year policy term. */
    fun expiryFromIssue(issue: String): String {
        // An unparseable issue date falls back to today. A 29 Feb issue date maps to 28 Feb of the
        // next year.
        val d = parse(issue) ?: LocalDate.now()
        return format(d.plusYears(1))
    }

    /** days = expiry - today. Negative means already expired. */
    fun daysUntilExpiry(expiry: String, today: LocalDate = LocalDate.now()): Long? {
        val e = parse(expiry) ?: return null
        // Today 2024-01-01 and expiry 2024-01-31 give 30. Null only when the expiry string does
        // not parse.
        return ChronoUnit.DAYS.between(today, e)
    }

    /**
     * Derive a policy's status from its expiry date and flags.
     */
    fun computeStatus(
        expiry: LocalDate,
        isDraft: Boolean,
        markedRenewed: Boolean,
        today: LocalDate = LocalDate.now()
    ): PolicyStatus = when {
        // Draft wins over renewed, and both win over any date.
        isDraft -> PolicyStatus.DRAFT
        markedRenewed -> PolicyStatus.RENEWED
        else -> {
            val days = ChronoUnit.DAYS.between(today, expiry)
            when {
                days < 0 -> PolicyStatus.EXPIRED
                // Expiry today (0 days) and exactly 30 days out are both EXPIRING_SOON, not
                // EXPIRED or ACTIVE.
                days <= 30 -> PolicyStatus.EXPIRING_SOON
                else -> PolicyStatus.ACTIVE
            }
        }
    }

    fun computeStatus(policy: Policy, today: LocalDate = LocalDate.now()): PolicyStatus =
        when {
            policy.isDraft -> PolicyStatus.DRAFT
            // Renewal is known only from the stored status text. An unparseable expiry reports
            // ACTIVE.
            policy.status == "RENEWED" -> PolicyStatus.RENEWED
            else -> parse(policy.expiryDate)?.let {
                computeStatus(it, false, false, today)
            } ?: PolicyStatus.ACTIVE
        }

    /**
     * Returns a copy of the policy with its stored `status` refreshed to the
     * date-derived status, or the policy itself when nothing changes. Drafts and
     * renewed policies are returned unchanged.
     */
    fun withRefreshedStatus(policy: Policy, today: LocalDate = LocalDate.now()): Policy {
        if (policy.isDraft || policy.status == "RENEWED") return policy
        val next = computeStatus(policy, today).name
        // The same instance comes back when the status is unchanged, so updatedAt moves only on a
        // real change.
        return if (next == policy.status) policy else policy.copy(status = next, updatedAt = System.currentTimeMillis())
    }

    /**
     * Buckets active/expiring policies for the dashboard. Renewed policies are
     * routed OUT of expiry tracking regardless of wall-clock days.
     */
    fun groupForDashboard(
        policies: List<Policy>,
        today: LocalDate = LocalDate.now()
    ): DashboardGroups {
        // The groups hold the refreshed copies, so callers see the date-derived status.
        val refreshed = policies.map { withRefreshedStatus(it, today) }

        val drafts = refreshed.filter { it.isDraft }
        val renewedPolicies = refreshed.filter { it.status == "RENEWED" }

        val tracking = refreshed.filter { !it.isDraft && it.status != "RENEWED" }

        val expired = mutableListOf<Policy>()
        val within7 = mutableListOf<Policy>()
        val within15 = mutableListOf<Policy>()
        val within30 = mutableListOf<Policy>()
        val beyond = mutableListOf<Policy>()

        for (p in tracking) {
            val days = daysUntilExpiry(p.expiryDate, today)
            when {
                // An unparseable expiry is filed with the distant, active policies.
                days == null -> beyond.add(p)
                days < 0 -> expired.add(p)
                // The bands do not overlap: 0–7, 8–15, 16–30. For example, 10 days lands only in
                // within15.
                days <= 7 -> within7.add(p)
                days <= 15 -> within15.add(p)
                days <= 30 -> within30.add(p)
                else -> beyond.add(p)
            }
        }

        // ISO dates have a fixed width, so text order is date order.
        fun byExpiry(list: List<Policy>) = list.sortedBy { it.expiryDate }

        return DashboardGroups(
            expiringWithin30 = byExpiry(within30),
            expiringWithin15 = byExpiry(within15),
            expiringWithin7 = byExpiry(within7),
            expired = byExpiry(expired),
            activeDistant = byExpiry(beyond),
            drafts = drafts.sortedByDescending { it.updatedAt },
            renewed = renewedPolicies.sortedByDescending { it.renewedAt ?: it.updatedAt }
        )
    }

    /** Free-text match against name / vehicle / NIC / mobile. Case-insensitive. */
    fun matchesQuery(policy: Policy, query: String): Boolean {
        if (query.isBlank()) return true
        val q = query.trim().lowercase()
        // The mobile number is not lowercased. Matching there is plain substring.
        return policy.customerName.lowercase().contains(q) ||
            policy.vehicleNumber.lowercase().contains(q) ||
            policy.customerNic.lowercase().contains(q) ||
            policy.customerMobile.contains(q)
    }

    /** Default reminder body. */
    fun defaultReminderMessage(policy: Policy): String {
        val days = daysUntilExpiry(policy.expiryDate)
        val urgency = when {
            days == null -> "is due for renewal soon"
            days < 0 -> "has expired"
            // Any negative count reads "has expired", whatever its size.
            days == 0L -> "expires today"
            days == 1L -> "expires tomorrow"
            else -> "expires in $days days"
        }
        return "Dear ${policy.customerName}, your motor insurance for " +
            "${policy.vehicleNumber} $urgency (${display(policy.expiryDate)}). " +
            "Please contact your agent to renew. Thank you."
    }
}
