/*
 * Shows one stored policy's customer, vehicle, beneficiary, dates and document paths, and offers
 * actions to call, send an SMS or WhatsApp reminder, mark it renewed, edit it or delete it.
 * PolicyDetailScreen collects the view model's state, owns the save-file launcher and the pending
 * document path, and shows the delete dialog. PolicyDetailContent draws the body and routes each
 * tap to a view model call or a system intent. A document download runs in three steps: a button
 * stores the source path, the launcher opens a create-document picker, and the result callback
 * passes that path and the chosen Uri to downloadDocument.
 */
package com.bradavik.renewal.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.data.model.ReminderChannel
import com.bradavik.renewal.data.util.PolicyDates
import com.bradavik.renewal.data.util.Validators
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.components.UrgencyChip
import com.bradavik.renewal.ui.theme.Navy
import com.bradavik.renewal.ui.theme.TealBright
import com.bradavik.renewal.ui.theme.UrgencyGreen
import com.bradavik.renewal.ui.theme.UrgencyRed
import com.bradavik.renewal.viewmodel.PolicyDetailUiState
import com.bradavik.renewal.viewmodel.PolicyDetailViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun PolicyDetailScreen(
    viewModel: PolicyDetailViewModel,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    onDeleted: () -> Unit
) {
    // State is collected only while the lifecycle is at least started, and each new emission
    // recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Formats reminder log times as day, abbreviated month, four-digit year and then 24-hour time,
    // in the device's default locale.
    val timeFmt = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm")
    // rememberSaveable keeps the path across configuration changes or recreation while the picker
    // is open; plain remember would leave it null when the result arrives, and the download would
    // be dropped.
    var pendingDocumentPath by rememberSaveable { mutableStateOf<String?>(null) }
    // CreateDocument hands back only the chosen Uri, so the source path has to be saved
    // before launch and read back here.
    val saveDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val sourcePath = pendingDocumentPath
        // Cleared before the check so that a cancelled picker cannot leave a stale path behind for
        // the next launch.
        pendingDocumentPath = null
        // A cancelled picker returns a null Uri, and then nothing is downloaded.
        if (uri != null && sourcePath != null) {
            viewModel.downloadDocument(sourcePath, uri)
        }
    }

    // Keyed on the deleted flag, so the effect runs again only when the flag changes. Navigation
    // happens once the flag turns true, and the first run with false does nothing.
    LaunchedEffect(state.deleted) {
        if (state.deleted) onDeleted()
    }

    // While the flag is set, dismissing the dialog or tapping Cancel calls dismissDelete, and only
    // the Delete button calls confirmDelete.
    if (state.showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = viewModel::dismissDelete,
            title = { Text("Delete policy?") },
            text = { Text("This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = viewModel::confirmDelete) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissDelete) { Text("Cancel") }
            }
        )
    }

    // The Scaffold's padding is passed down so that the content starts below the top bar.
    Scaffold(
        topBar = {
            AppTopBar(title = "Policy detail", onBack = onBack)
        }
    ) { padding ->
        PolicyDetailContent(
            padding = padding,
            state = state,
            viewModel = viewModel,
            context = context,
            onEdit = onEdit,
            saveDocument = saveDocument,
            onPendingDocumentPathChange = { pendingDocumentPath = it },
            timeFmt = timeFmt
        )
    }
}

/**
 * Draws either a loading spinner or the full scrollable detail for the policy in state. Buttons
 * call the view model directly or start intents through the given context, and document buttons
 * record the pending path before launching saveDocument.
 */
@Composable
private fun PolicyDetailContent(
    padding: PaddingValues,
    state: PolicyDetailUiState,
    viewModel: PolicyDetailViewModel,
    context: Context,
    onEdit: (String) -> Unit,
    saveDocument: ManagedActivityResultLauncher<String, Uri?>,
    onPendingDocumentPathChange: (String?) -> Unit,
    timeFmt: DateTimeFormatter
) {
    val policy = state.policy
    // The early return means nothing below it runs with a null policy. The spinner stays until
    // loading ends and a policy is present.
    if (state.isLoading || policy == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            CircularProgressIndicator(modifier = Modifier.padding(24.dp))
        }
        return
    }

    // The remaining-day count is passed together with the status to UrgencyChip, which shows how
    // urgent the renewal is.
    val days = PolicyDates.daysUntilExpiry(policy.expiryDate)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(policy.customerName, style = MaterialTheme.typography.headlineMedium)
                Text(policy.vehicleNumber, style = MaterialTheme.typography.titleMedium)
            }
            UrgencyChip(policy.status, days)
        }

        InfoLine("NIC", policy.customerNic)
        InfoLine("Mobile", policy.customerMobile)
        InfoLine("Email", policy.customerEmail)
        // Blank address lines are dropped before joining, so "1 Road", "" and "Town" give "1 Road,
        // Town". If all lines are blank, the result is an empty string, which InfoLine shows as a
        // dash.
        InfoLine("Address", listOf(policy.addressLine1, policy.addressLine2, policy.addressLine3).filter { it.isNotBlank() }.joinToString(", "))
        // Underscores in the type become spaces, so "A_B" shows as "A B", followed by the vehicle
        // number.
        InfoLine("Vehicle", policy.vehicleType.replace('_', ' ') + " · " + policy.vehicleNumber)
        InfoLine(
            "Beneficiary",
            "${policy.beneficiaryName} (${policy.beneficiaryRelationship.lowercase()})"
        )
        InfoLine("Issue", PolicyDates.display(policy.issueDate))
        InfoLine("Expiry", PolicyDates.display(policy.expiryDate))
        // The Documents heading appears only if at least one path exists, and each button appears
        // only for its own non-null path.
        if (policy.nicFrontPath != null || policy.nicRearPath != null || policy.vrcPath != null) {
            Text("Documents", style = MaterialTheme.typography.titleLarge)
            policy.nicFrontPath?.let { path ->
                DocumentDownloadButton("NIC front", path) {
                    // The path must be stored before launch because the picker callback reads it
                    // back. The suggested file name comes from documentFileName.
                    onPendingDocumentPathChange(path)
                    saveDocument.launch(documentFileName("nic-front", path))
                }
            }
            policy.nicRearPath?.let { path ->
                DocumentDownloadButton("NIC rear", path) {
                    onPendingDocumentPathChange(path)
                    saveDocument.launch(documentFileName("nic-rear", path))
                }
            }
            policy.vrcPath?.let { path ->
                DocumentDownloadButton("VRC", path) {
                    onPendingDocumentPathChange(path)
                    saveDocument.launch(documentFileName("vrc", path))
                }
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text("Contact customer", style = MaterialTheme.typography.titleLarge)
        Button(
            onClick = {
            val mobile = policy.customerMobile.trim()
            if (!Validators.isMobile(mobile)) {
                // The trimmed number must pass isMobile. If it fails, a toast is shown and
                // return@Button leaves the handler without dialing or logging.
                Toast.makeText(context, "No valid mobile number on this policy", Toast.LENGTH_SHORT).show()
                return@Button
            }
            val dial = Validators.normalizeMobile(mobile)
            val intent = Intent(Intent.ACTION_DIAL).apply {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so it needs no call permission.
                data = Uri.parse("tel:$dial")
            }
            runCatching {
                // The call is logged only if startActivity did not throw, for example when no
                // dialer exists. runCatching also catches any exception from logCallInitiated,
                // which would show the same toast.
                context.startActivity(intent)
                viewModel.logCallInitiated()
            }.onFailure {
                Toast.makeText(context, "Unable to open dialer", Toast.LENGTH_SHORT).show()
            }
        },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = TealBright,
                contentColor = Navy
            )
        ) { Text("Call customer") }

        Text("Send renewal reminder", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = state.messageTemplate,
            onValueChange = viewModel::setMessage,
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp),
            label = { Text("Message") }
        )

        Button(
            onClick = {
                val phone = Validators.normalizeMobile(policy.customerMobile).filter { it.isDigit() }
                val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
                    // The number is reduced to digits after normalizing, so a leading plus is
                    // dropped. The current message text is attached as the sms_body extra for
                    // messaging apps that read it.
                    data = Uri.parse("smsto:$phone")
                    putExtra("sms_body", state.messageTemplate)
                }
                runCatching {
                    // The SMS channel is logged only after the messaging app opened without an
                    // exception.
                    context.startActivity(smsIntent)
                    viewModel.logChannel(ReminderChannel.SMS)
                }.onFailure {
                    Toast.makeText(context, "Unable to open SMS app", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Navy,
                contentColor = TealBright
            )
        ) { Text("Send SMS") }

        // The WhatsApp link uses the normalized number with any leading "+" removed. Uri.encode
        // escapes spaces and reserved characters so that the whole message stays one text
        // parameter. The channel is logged after startActivity returns.
        OutlinedButton(
            onClick = {
                val phone = Validators.normalizeMobile(policy.customerMobile)
                    .removePrefix("+")
                val encoded = Uri.encode(state.messageTemplate)
                val uri = Uri.parse("https://wa.me/$phone?text=$encoded")
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                viewModel.logChannel(ReminderChannel.WHATSAPP)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Send WhatsApp") }

        // Renewal is handed straight to the view model, and any result text shows up through
        // state.feedback.
        Button(
            onClick = viewModel::markRenewed,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = UrgencyGreen)
        ) { Text("Mark renewed") }

        // Both branches call onEdit with the policy id; only the label differs for drafts.
        if (policy.isDraft) {
            OutlinedButton(
                onClick = { onEdit(policy.id) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Complete draft") }
        } else {
            OutlinedButton(onClick = { onEdit(policy.id) }, modifier = Modifier.fillMaxWidth()) {
                Text("Edit policy")
            }
        }
        OutlinedButton(
            onClick = viewModel::requestDelete,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = UrgencyRed)
        ) {
            Text("Delete policy")
        }

        // Shown only while the view model sets a feedback message.
        state.feedback?.let {
            Text(it, color = MaterialTheme.colorScheme.secondary)
        }

        Spacer(modifier = Modifier.height(8.dp))
        Text("Reminder history", style = MaterialTheme.typography.titleLarge)
        if (state.reminderLogs.isEmpty()) {
            Text(
                "No reminders sent yet",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            // Each log's epoch-millisecond sentAt is converted in the system default zone and
            // printed after its channel, with the message below it.
            state.reminderLogs.forEach { log ->
                val whenText = Instant.ofEpochMilli(log.sentAt)
                    .atZone(ZoneId.systemDefault())
                    .format(timeFmt)
                Text(
                    "${log.channel} · $whenText",
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    log.message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(6.dp))
            }
        }
        // Extra bottom space lets the last history entry scroll clear of the screen edge.
        Spacer(modifier = Modifier.height(32.dp))
    }
}

/**
 * Shows a muted label above its value, and a blank or whitespace-only value appears as a dash.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Column {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        Text(value.ifBlank { "—" }, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Labels the button with the last path segment, cut to its last 32 characters, so long names keep
 * their ending and extension.
 */
@Composable
private fun DocumentDownloadButton(
    label: String,
    path: String,
    onDownload: () -> Unit
) {
    OutlinedButton(onClick = onDownload, modifier = Modifier.fillMaxWidth()) {
        Text("Download $label · ${path.substringAfterLast('/').takeLast(32)}")
    }
}

/**
 * Builds the suggested name for the save picker from the last path segment: a query after "?" is
 * cut off, and the text after the last dot is kept as the extension only if it has 2 to 5
 * characters. For example, "dir/scan.jpeg?x=1" gives "jpeg" and "nic-front-document.jpeg".
 * "dir/scan" has no dot and gives "", and "scan.j" has only one character, so both fall back to
 * "nic-front-document".
 */
private fun documentFileName(prefix: String, path: String): String {
    val extension = path
        .substringAfterLast('/')
        .substringBefore('?')
        .substringAfterLast('.', missingDelimiterValue = "")
        .takeIf { it.length in 2..5 }
    return if (extension == null) {
        "$prefix-document"
    } else {
        "$prefix-document.$extension"
    }
}
