/*
 * Creates each screen's ViewModel from the shared repositories by checking the requested class
 * against a fixed list in order. The extras map can supply a "policyId" argument to the two policy
 * screens.
 */
package com.bradavik.renewal.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.LicenseRepository
import com.bradavik.renewal.data.repository.PolicyRepository

class AppViewModelFactory(
    private val auth: AuthRepository,
    private val policies: PolicyRepository,
    private val licenses: LicenseRepository,
    private val extras: Map<String, String> = emptyMap()
) : ViewModelProvider.Factory {
    /**
     * isAssignableFrom matches the first listed class that the requested type is a supertype of,
     * so asking for plain ViewModel yields a SessionViewModel. The final cast to T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        modelClass.isAssignableFrom(SessionViewModel::class.java) -> SessionViewModel(auth, licenses)
        modelClass.isAssignableFrom(AuthViewModel::class.java) -> AuthViewModel(auth)
        modelClass.isAssignableFrom(LicenseViewModel::class.java) -> LicenseViewModel(auth, licenses)
        modelClass.isAssignableFrom(DashboardViewModel::class.java) -> DashboardViewModel(auth, policies, licenses)
        // If extras has no "policyId", the form gets null.
        modelClass.isAssignableFrom(PolicyFormViewModel::class.java) -> PolicyFormViewModel(auth, policies, extras["policyId"])
        // getValue throws NoSuchElementException when extras has no "policyId".
        modelClass.isAssignableFrom(PolicyDetailViewModel::class.java) -> PolicyDetailViewModel(auth, policies, extras.getValue("policyId"))
        modelClass.isAssignableFrom(ReportsViewModel::class.java) -> ReportsViewModel(auth, policies)
        modelClass.isAssignableFrom(SettingsViewModel::class.java) -> SettingsViewModel(auth, policies)
        else -> throw IllegalArgumentException("Unknown ViewModel: $modelClass")
    } as T
}
