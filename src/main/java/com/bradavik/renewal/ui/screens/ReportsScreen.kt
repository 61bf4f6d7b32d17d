/*
 * Shows the weekly and monthly retention reports held in ReportsViewModel state as cards. While
 * state.loading is true only a spinner appears; afterwards each non-null report becomes a card of
 * counts and a list of policies, and tapping a policy passes its id to onPolicyClick.
 */
package com.bradavik.renewal.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.data.model.RetentionReport
import com.bradavik.renewal.data.util.PolicyDates
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.viewmodel.ReportsViewModel

@Composable
fun ReportsScreen(
    vm: ReportsViewModel,
    onBack: () -> Unit,
    onPolicyClick: (String) -> Unit
) {
    val state by vm.state.collectAsStateWithLifecycle()
    Scaffold(topBar = { AppTopBar(title = "Reports", onBack = onBack) }) { padding ->
        // Loading stays true when no agent is logged in, so the progress is shown then too.
        if (state.loading) {
            // return@Scaffold ends the content lambda here, so no card is composed while loading.
            CircularProgressIndicator(modifier = Modifier.padding(padding).padding(24.dp))
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // A null report is skipped; with both null the screen stays blank under the top bar.
            state.weekly?.let { ReportCard(it, onPolicyClick) }
            state.monthly?.let { ReportCard(it, onPolicyClick) }
        }
    }
}

/**
 * Lays out a report's counts as plain text lines, then one tappable line per policy with customer,
 * vehicle number and expiry date joined by dots.
 */
@Composable
private fun ReportCard(report: RetentionReport, onPolicyClick: (String) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(report.periodLabel, style = MaterialTheme.typography.titleLarge)
            Text("Upcoming renewals: ${report.upcomingRenewals}")
            Text("Renewed this month: ${report.renewedCount}")
            Text("Lapsed: ${report.lapsedCount}")
            Text("Active: ${report.activeCount}")
            // When the list is empty this note replaces it, since the loop below then prints
            // nothing.
            if (report.policies.isEmpty()) {
                Text("No upcoming renewals", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // clickable sits before padding in the chain, so the 8 dp above and below each line
            // also takes taps.
            report.policies.forEach { policy ->
                Text(
                    "${policy.customerName} · ${policy.vehicleNumber} · ${PolicyDates.display(policy.expiryDate)}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPolicyClick(policy.id) }
                        .padding(vertical = 8.dp),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}
