/*
 * Renders the dashboard header's content: a title row with two icon buttons that run the
 * navigation callbacks, a single-line search field, and an optional sync message. The query and
 * message are read from stateHolder.value on each recomposition, and edits go back through
 * viewModel.setQuery. The field therefore shows only what the view model publishes into that
 * state. The class keeps no state of its own.
 */
package com.bradavik.renewal.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradavik.renewal.viewmodel.DashboardUiState
import com.bradavik.renewal.viewmodel.DashboardViewModel

/** Content shown inside the dashboard header's AnimatedVisibility. */
internal class DashboardAnimatedContent(
    private val viewModel: DashboardViewModel,
    private val onNavigateReports: () -> Unit,
    private val onNavigateSettings: () -> Unit,
    private val stateHolder: State<DashboardUiState>,
) {
    /**
     * As an extension on AnimatedVisibilityScope, this can only be called inside an
     * AnimatedVisibility content block, though the body never uses the receiver.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            modifier              = Modifier.padding(horizontal = 16.dp),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start,
        ) {
            // SpaceBetween with full width pins the title to the start and the icon group to the
            // end.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                Text("Policies", style = MaterialTheme.typography.headlineMedium)
                Row {
                    IconButton(onClick = onNavigateReports) { Text("📊") }
                    IconButton(onClick = onNavigateSettings) { Text("⚙️") }
                }
            }
            // Typing shows up only after setQuery updates the state's query. Remembering the
            // method reference keyed on viewModel keeps the same callback across recompositions.
            OutlinedTextField(
                value         = stateHolder.value.query,
                onValueChange = remember(viewModel) { viewModel::setQuery },
                label         = { Text("Search …") },
                singleLine    = true,
                modifier      = Modifier.fillMaxWidth(),
                shape         = RoundedCornerShape(12.dp),
            )
            // The message line is rendered only when syncMessage is non-null. Null removes it and
            // its top padding entirely.
            stateHolder.value.syncMessage?.let { msg ->
                Text(
                    text = msg,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
