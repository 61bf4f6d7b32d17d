/*
 * Drives one policy's detail screen by merging two repository streams into a single immutable UI
 * state and turning user actions into repository calls. Init starts two collectors: one for the
 * policy, which also seeds the reminder message, and one for the reminder logs. Each action
 * launches in viewModelScope and mostly writes a feedback string into state once the repository
 * call returns. Delete and renew look up the current agent first and stop silently without one,
 * while download reports the missing sign-in.
 */
package com.bradavik.renewal.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradavik.renewal.data.model.ReminderChannel
import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.PolicyRepository
import com.bradavik.renewal.data.util.PolicyDates
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PolicyDetailViewModel(
    private val auth: AuthRepository,
    private val policies: PolicyRepository,
    private val policyId: String,
) : ViewModel() {

    private val _state = MutableStateFlow(PolicyDetailUiState())
    val state: StateFlow<PolicyDetailUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            policies.observePolicy(policyId).collect { policy ->
                _state.update {
                    it.copy(
                        policy = policy,
                        messageTemplate = if (it.messageTemplate.isBlank() && policy != null) {
                            PolicyDates.defaultReminderMessage(policy)
                        } else {
                            it.messageTemplate
                        },
                        isLoading = false,
                    )
                }
            }
        }
        viewModelScope.launch {
            policies.observeReminders(policyId).collect { logs ->
                _state.update { it.copy(reminderLogs = logs) }
            }
        }
    }

    /**
     * Editing the message clears old feedback, so a stale result is not shown next to new text.
     */
    fun setMessage(msg: String) = _state.update { it.copy(messageTemplate = msg, feedback = null) }

    fun requestDelete() = _state.update { it.copy(showDeleteConfirm = true) }

    fun dismissDelete() = _state.update { it.copy(showDeleteConfirm = false) }

    fun confirmDelete() {
        viewModelScope.launch {
            // With no signed-in agent the coroutine ends here, so the confirm dialog stays open
            // and no feedback appears.
            val agent = auth.currentAgent() ?: return@launch
            val ok = policies.deletePolicy(policyId, agent.id)
            _state.update {
                it.copy(
                    feedback = if (ok) "Policy deleted" else "Could not delete policy",
                    deleted = ok,
                    showDeleteConfirm = false,
                )
            }
        }
    }

    fun logChannel(channel: ReminderChannel) {
        viewModelScope.launch {
            // Reads the latest snapshot when the coroutine runs. If the policy has not loaded yet,
            // nothing is logged and no feedback is set.
            val policy = _state.value.policy ?: return@launch
            // Logs the current template, including any edits, rather than the default message.
            policies.logReminder(policy, channel, _state.value.messageTemplate)
            _state.update { it.copy(feedback = "${channel.name} reminder logged") }
        }
    }

    fun logCallInitiated() {
        viewModelScope.launch {
            val policy = _state.value.policy ?: return@launch
            policies.logReminder(
                policy,
                ReminderChannel.CALL,
                "Call initiated to ${policy.customerMobile}",
            )
            _state.update { it.copy(feedback = "Call initiated") }
        }
    }

    fun downloadDocument(storedPath: String, destination: Uri) {
        viewModelScope.launch {
            val agent = auth.currentAgent()
            if (agent == null) {
                _state.update { it.copy(feedback = "Sign in again to download documents") }
                return@launch
            }
            // This interim text is replaced by the fold below. A failure shows the exception's
            // message when it has one.
            _state.update { it.copy(feedback = "Downloading document…") }
            val result = policies.exportDocument(storedPath, destination, agent.id)
            _state.update {
                it.copy(
                    feedback = result.fold(
                        onSuccess = { "Document saved" },
                        onFailure = { e -> e.message ?: "Document download failed" },
                    ),
                )
            }
        }
    }

    fun markRenewed() {
        viewModelScope.launch {
            val agent = auth.currentAgent() ?: return@launch
            // The result of markRenewed is not read, so the feedback below follows any call that
            // returns.
            policies.markRenewed(policyId, agent.id)
            _state.update { it.copy(feedback = "Marked as renewed — new term started") }
        }
    }
}
