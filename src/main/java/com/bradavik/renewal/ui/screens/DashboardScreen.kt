/*
 * Renders the agent's policies grouped by urgency from DashboardViewModel state. The state flow is
 * collected with the lifecycle, the groups are reloaded on every resume, and the non-empty groups
 * become titled sections. The screen stacks a header object, then greeting, trial, message and
 * loading lines, then a lazy list of section headings and policy cards. Each card opens its policy
 * through onPolicyClick and offers a Call button that hands the policy to a dial action built once
 * per context.
 */
package com.bradavik.renewal.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.util.PolicyDates
import com.bradavik.renewal.ui.components.UrgencyChip
import com.bradavik.renewal.ui.theme.UrgencyRed
import com.bradavik.renewal.viewmodel.DashboardViewModel

@Composable
fun DashboardScreen(
    vm: DashboardViewModel,
    onPolicyClick: (String) -> Unit,
    onFabClick: () -> Unit,
    onReportsClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    // The State holder, not only its current value, is kept because the header below is given the
    // holder itself.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    val context = LocalContext.current
    // Keyed only on vm, so the header is built once per view model and keeps the report and
    // settings callbacks it was first given, even if later compositions pass new lambdas.
    val header = remember(vm) { DashboardAnimatedContent(vm, onReportsClick, onSettingsClick, stateHolder) }
    // Rebuilt only when the context changes; every row receives this same object as its (Policy)
    // -> Unit dial action.
    val dial = remember(context) { DialCustomerRef2(context) }

    // The view model outlives a visit to the form or detail screen, so policies saved or changed
    // there only show once the groups are reloaded on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }

    val groups = state.groups
    // Most urgent first; each section is listed only when it has policies.
    val sections = listOf(
        "Expired" to groups.expired,
        "Expiring in 0-7 days" to groups.expiringWithin7,
        "Expiring in 8-15 days" to groups.expiringWithin15,
        "Expiring in 16-30 days" to groups.expiringWithin30,
        "Active" to groups.activeDistant,
        "Drafts" to groups.drafts,
        "Renewed" to groups.renewed
    ).filter { it.second.isNotEmpty() }

    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = onFabClick) { Text("New policy") }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // visible is the constant true, so the header is always shown; with(header) is needed
            // because Content is called as a member of the header object.
            AnimatedVisibility(visible = true) { with(header) { Content() } }
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                state.agent?.fullName?.let { Text("Hello, $it", style = MaterialTheme.typography.titleMedium) }
                state.trialLabel?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
                state.message?.let { Text(it, color = UrgencyRed) }
                if (state.loading) CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                // The empty text waits for loading to finish, so an empty list during the first
                // load does not read as "No policies yet".
                if (!state.loading && sections.isEmpty()) {
                    Text("No policies yet", modifier = Modifier.padding(vertical = 16.dp))
                }
            }
            // weight(1f) gives the list the height left below the header column, so only the list
            // scrolls.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                // Bottom space so the last card is not hidden under the floating button.
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Example: with two expired policies and one draft, only two sections remain and
                // the list shows "Expired (2)", its two cards, then "Drafts (1)" and its card.
                sections.forEach { (title, policies) ->
                    item(key = "section/$title") {
                        Text("$title (${policies.size})", style = MaterialTheme.typography.titleLarge)
                    }
                    // Keys carry the section so a policy listed in two groups cannot clash.
                    items(policies, key = { "$title/${it.id}" }) { policy ->
                        PolicyRow(policy = policy, onPolicyClick = onPolicyClick, dial = dial)
                    }
                }
            }
        }
    }
}

@Composable
private fun PolicyRow(policy: Policy, onPolicyClick: (String) -> Unit, dial: (Policy) -> Unit) {
    // Both actions are remembered per callback and policy and rebuilt when either changes, so a
    // card never acts on an older policy object.
    val open = remember(onPolicyClick, policy) { UrgencySectionOpenAction(onPolicyClick, policy) }
    val call = remember(dial, policy) { UrgencySectionCallAction(dial, policy) }
    // The whole card opens the policy; the Call button inside takes its own clicks.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = open)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(policy.customerName, style = MaterialTheme.typography.titleMedium)
                Text(policy.vehicleNumber, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Expires ${PolicyDates.display(policy.expiryDate)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // The chip gets the stored status plus the day count PolicyDates computes from the
                // expiry date.
                UrgencyChip(policy.status, PolicyDates.daysUntilExpiry(policy.expiryDate))
                TextButton(onClick = call) { Text("Call") }
            }
        }
    }
}
