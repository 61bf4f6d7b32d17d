/*
 * Backs a multi-step policy form. On creation it loads an existing policy, if one is given, into a
 * single PolicyFormUiState flow. Screens then change fields through update, setIssueDate and the
 * step methods, and save builds a Policy from the current state and hands it to the repository.
 * Every edit clears errorMessage, and isLoaded becomes true once loading ends, whether or not a
 * policy was found. save reports its outcome through isSaving, savedId or errorMessage, not a
 * return value.
 */
package com.bradavik.renewal.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.PolicyRepository
import com.bradavik.renewal.data.util.PolicyDates

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PolicyFormViewModel(
    private val auth: AuthRepository,
    private val policies: PolicyRepository,
    private val existingId: String?,
) : ViewModel() {

    private val _state = MutableStateFlow(PolicyFormUiState())
    val state: StateFlow<PolicyFormUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // A null or blank id means a new policy, so the default empty state is kept and only
            // marked loaded.
            if (!existingId.isNullOrBlank()) {
                val p = policies.getPolicy(existingId)
                // An id with no stored policy falls back to the blank form instead of showing an
                // error.
                if (p != null) {
                    // The whole state is replaced, so step and other form-only fields return to
                    // their defaults, while createdAt and renewedAt are kept so that save passes
                    // them back unchanged.
                    _state.value = PolicyFormUiState(
                        policyId = p.id,
                        title = p.title,
                        customerName = p.customerName,
                        customerEmail = p.customerEmail,
                        customerMobile = p.customerMobile,
                        customerNic = p.customerNic,
                        addressLine1 = p.addressLine1,
                        addressLine2 = p.addressLine2,
                        addressLine3 = p.addressLine3,
                        vehicleType = p.vehicleType,
                        vehicleNumber = p.vehicleNumber,
                        beneficiaryName = p.beneficiaryName,
                        beneficiaryNic = p.beneficiaryNic,
                        beneficiaryRelationship = p.beneficiaryRelationship,
                        nicFrontPath = p.nicFrontPath,
                        nicRearPath = p.nicRearPath,
                        vrcPath = p.vrcPath,
                        issueDate = p.issueDate,
                        expiryDate = p.expiryDate,
                        createdAt = p.createdAt,
                        renewedAt = p.renewedAt,
                        isLoaded = true,
                    )
                } else {
                    _state.update { it.copy(isLoaded = true) }
                }
            } else {
                _state.update { it.copy(isLoaded = true) }
            }
        }
    }

    fun setStep(step: Int) {
        // Steps are clamped to 0..4, so next on the last step and back on the first change
        // nothing; for example, step 4 plus one gives 5, which is coerced back to 4.
        _state.update { it.copy(step = step.coerceIn(0, 4), errorMessage = null) }
    }

    fun next() = setStep(_state.value.step + 1)

    fun back() = setStep(_state.value.step - 1)

    /**
     * Callers pass a copy-based transform such as copy(title = x), which runs against the latest
     * state inside the atomic update, and any shown error is cleared.
     */
    fun update(transform: PolicyFormUiState.() -> PolicyFormUiState) {
        _state.update { it.transform().copy(errorMessage = null) }
    }

    /**
     * Expiry is always recomputed from the new issue date, overwriting any expiry set before.
     */
    fun setIssueDate(date: String) {
        _state.update {
            it.copy(
                issueDate = date,
                expiryDate = PolicyDates.expiryFromIssue(date),
                errorMessage = null,
            )
        }
    }

    fun save(asDraft: Boolean) {
        viewModelScope.launch {
            // Without a logged-in agent nothing is saved and isSaving is never set.
            val agent = auth.currentAgent() ?: run {
                _state.update { it.copy(errorMessage = "Not logged in") }
                return@launch
            }
            // The snapshot is taken before isSaving is set, so edits made while the save runs are
            // left out of this Policy.
            val s = _state.value
            _state.update { it.copy(isSaving = true, errorMessage = null) }

            // status follows the draft flag: DRAFT for drafts, ACTIVE otherwise.
            val policy = Policy(
                id = s.policyId,
                agentId = agent.id,
                isDraft = asDraft,
                title = s.title,
                customerName = s.customerName,
                customerEmail = s.customerEmail,
                customerMobile = s.customerMobile,
                customerNic = s.customerNic,
                addressLine1 = s.addressLine1,
                addressLine2 = s.addressLine2,
                addressLine3 = s.addressLine3,
                vehicleType = s.vehicleType,
                vehicleNumber = s.vehicleNumber,
                beneficiaryName = s.beneficiaryName,
                beneficiaryNic = s.beneficiaryNic,
                beneficiaryRelationship = s.beneficiaryRelationship,
                nicFrontPath = s.nicFrontPath,
                nicRearPath = s.nicRearPath,
                vrcPath = s.vrcPath,
                issueDate = s.issueDate,
                expiryDate = s.expiryDate,
                status = if (asDraft) "DRAFT" else "ACTIVE",
                createdAt = s.createdAt,
                renewedAt = s.renewedAt,
            )

            // On success, savedId takes the id of the Policy the repository returns; on failure,
            // the exception message is shown, or a generic text if it has none.
            policies.savePolicy(policy, asDraft = asDraft)
                .onSuccess { saved ->
                    _state.update { it.copy(isSaving = false, savedId = saved.id) }
                }
                .onFailure { e ->
                    _state.update { it.copy(isSaving = false, errorMessage = e.message ?: "Save failed") }
                }
        }
    }
}
