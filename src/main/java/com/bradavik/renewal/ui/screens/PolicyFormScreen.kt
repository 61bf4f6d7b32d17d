/*
 * Edits a policy in five steps over PolicyFormViewModel state: step 0 customer, 1 address, 2
 * vehicle, 3 beneficiary and 4 documents and dates. Every field writes back through vm.update with
 * a copy of the state, except the issue date, which goes through setIssueDate. The form waits for
 * isLoaded, Back and Next move between steps, and either save button may be used on any step.
 * Three document pickers store the chosen uri text in their own path fields, and a non-null
 * savedId opens the detail screen.
 */
package com.bradavik.renewal.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.data.model.Title
import com.bradavik.renewal.data.model.VehicleType
import com.bradavik.renewal.data.util.PolicyDates
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.theme.UrgencyRed
import com.bradavik.renewal.viewmodel.PolicyFormViewModel

/**
 * Shown as they are, since the beneficiary chips get no label function; the chosen string is
 * stored unchanged.
 */
private val RELATIONSHIPS = listOf("SPOUSE", "CHILD", "PARENT", "SIBLING", "OTHER")
/**
 * MIME filters given to the document picker: any image type or a PDF.
 */
private val DOCUMENT_TYPES = arrayOf("image/*", "application/pdf")

@Composable
fun PolicyFormScreen(
    vm: PolicyFormViewModel,
    onBack: () -> Unit,
    onNavigateToDetail: (String) -> Unit
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Registered outside the steps so a result still arrives whichever step is shown.
    val pickNicFront = rememberDocumentPicker { vm.update { copy(nicFrontPath = it) } }
    // Each picker writes only its own path field, so picking one document leaves the others as
    // they were.
    val pickNicRear = rememberDocumentPicker { vm.update { copy(nicRearPath = it) } }
    val pickVrc = rememberDocumentPicker { vm.update { copy(vrcPath = it) } }

    // savedId is set only by a successful save, so this opens the detail once per save.
    LaunchedEffect(state.savedId) { state.savedId?.let(onNavigateToDetail) }

    // step runs from 0 to 4 and is shown as 1 to 5, so the first step reads "Step 1 of 5".
    Scaffold(
        topBar = { AppTopBar(title = "Policy · Step ${state.step + 1} of 5", onBack = onBack) }
    ) { padding ->
        if (!state.isLoaded) {
            // Until isLoaded is true only the spinner is shown, and return@Scaffold leaves the
            // content lambda so no field is composed.
            CircularProgressIndicator(modifier = Modifier.padding(padding).padding(24.dp))
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The else branch takes step 4 and any other value, so an out-of-range step still
            // shows the documents page.
            when (state.step) {
                0 -> {
                    Text("Customer", style = MaterialTheme.typography.titleLarge)
                    // The stored value is the enum name; only the chip text is reformatted, so a
                    // name such as "ABC" is shown as "Abc".
                    ChoiceChips(
                        options = Title.entries.map { it.name },
                        selected = state.title,
                        label = { name -> name.lowercase().replaceFirstChar { it.uppercase() } }
                    ) { vm.update { copy(title = it) } }
                    FormField("Customer name", state.customerName) { vm.update { copy(customerName = it) } }
                    // The keyboard type only changes the on-screen keyboard; nothing here checks
                    // the text.
                    FormField("Email", state.customerEmail, KeyboardType.Email) { vm.update { copy(customerEmail = it) } }
                    FormField("Mobile", state.customerMobile, KeyboardType.Phone) { vm.update { copy(customerMobile = it) } }
                    FormField("NIC", state.customerNic) { vm.update { copy(customerNic = it) } }
                }
                1 -> {
                    Text("Address", style = MaterialTheme.typography.titleLarge)
                    FormField("Address line 1", state.addressLine1) { vm.update { copy(addressLine1 = it) } }
                    FormField("Address line 2", state.addressLine2) { vm.update { copy(addressLine2 = it) } }
                    FormField("Address line 3", state.addressLine3) { vm.update { copy(addressLine3 = it) } }
                }
                2 -> {
                    Text("Vehicle", style = MaterialTheme.typography.titleLarge)
                    ChoiceChips(
                        options = VehicleType.entries.map { it.name },
                        selected = state.vehicleType,
                        label = { it.replace('_', ' ') }
                    ) { vm.update { copy(vehicleType = it) } }
                    FormField("Vehicle number", state.vehicleNumber) { vm.update { copy(vehicleNumber = it) } }
                }
                3 -> {
                    Text("Beneficiary", style = MaterialTheme.typography.titleLarge)
                    FormField("Beneficiary name", state.beneficiaryName) { vm.update { copy(beneficiaryName = it) } }
                    FormField("Beneficiary NIC", state.beneficiaryNic) { vm.update { copy(beneficiaryNic = it) } }
                    ChoiceChips(options = RELATIONSHIPS, selected = state.beneficiaryRelationship) {
                        vm.update { copy(beneficiaryRelationship = it) }
                    }
                }
                else -> {
                    Text("Documents & dates", style = MaterialTheme.typography.titleLarge)
                    // Unlike the other fields this goes through setIssueDate; the expiry line
                    // below only displays state.expiryDate as the view model holds it.
                    FormField("Issue date (yyyy-MM-dd)", state.issueDate, onValueChange = vm::setIssueDate)
                    Text("Expiry: ${PolicyDates.display(state.expiryDate)}")
                    // Each launch passes the same MIME filters; the result reaches the matching
                    // picker registered above.
                    DocumentPick("Pick NIC front", state.nicFrontPath) { pickNicFront.launch(DOCUMENT_TYPES) }
                    DocumentPick("Pick NIC rear", state.nicRearPath) { pickNicRear.launch(DOCUMENT_TYPES) }
                    DocumentPick("Pick VRC", state.vrcPath) { pickVrc.launch(DOCUMENT_TYPES) }
                }
            }

            state.errorMessage?.let { Text(it, color = UrgencyRed) }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Back is disabled on step 0 and Next on step 4, so these buttons keep the step
                // within 0 to 4.
                OutlinedButton(onClick = vm::back, enabled = state.step > 0, modifier = Modifier.weight(1f)) {
                    Text("Back")
                }
                Button(onClick = vm::next, enabled = state.step < 4, modifier = Modifier.weight(1f)) {
                    Text("Next")
                }
            }
            // Saving is offered on every step; a draft may be incomplete.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The flag is true for the draft button and false for Save policy; both buttons
                // are disabled while isSaving is true, so a save cannot start twice.
                OutlinedButton(onClick = { vm.save(true) }, enabled = !state.isSaving, modifier = Modifier.weight(1f)) {
                    Text("Save as draft")
                }
                Button(onClick = { vm.save(false) }, enabled = !state.isSaving, modifier = Modifier.weight(1f)) {
                    Text("Save policy")
                }
            }
        }
    }
}

/**
 * Opens the system document picker and hands back the chosen uri as text. Read access is made
 * persistable where the provider allows it, so the stored uri still opens after a restart.
 */
@Composable
private fun rememberDocumentPicker(onPicked: (String) -> Unit): ManagedActivityResultLauncher<Array<String>, Uri?> {
    // Read here so the result callback can reach the content resolver.
    val context = LocalContext.current
    return rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // A null uri means the user cancelled, so the stored path is left as it was.
        if (uri != null) {
            // takePersistableUriPermission throws a SecurityException when the provider offers no
            // persistable grant; runCatching ignores that and the uri is still stored, though it
            // may stop opening after a restart.
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            onPicked(uri.toString())
        }
    }
}

/**
 * Single-line, full-width text field local to this form; keyboardType sits before the trailing
 * onValueChange so call sites can pass the lambda after the parentheses.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * A horizontally scrolling row of FilterChips. A chip is marked when its option equals selected
 * exactly, so an empty or unknown value marks none; tapping passes the raw option to onSelect, and
 * tapping the marked chip selects it again rather than clearing it.
 */
@Composable
private fun ChoiceChips(
    options: List<String>,
    selected: String,
    label: (String) -> String = { it },
    onSelect: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

@Composable
private fun DocumentPick(label: String, path: String?, onPick: () -> Unit) {
    Column {
        OutlinedButton(onClick = onPick, modifier = Modifier.fillMaxWidth()) { Text(label) }
        Text(
            path?.let { Uri.parse(it).lastPathSegment ?: it } ?: "Not attached",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
