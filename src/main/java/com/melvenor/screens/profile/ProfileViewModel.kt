/*
 * Holds the profile screen's state, fetching the profile once on creation and again on each
 * loadProfile call. The result is published as Loading, Loaded or Error through a read-only
 * StateFlow.
 */
package com.melvenor.screens.profile

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import com.melvenor.core.data.remote.ApiClient
import com.melvenor.core.data.remote.dto.ProfileResponseDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val apiClient: ApiClient,
) : InstanceKeeper.Instance {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later reloads still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow<ProfileState>(ProfileState.Loading)
    val state: StateFlow<ProfileState> = _state.asStateFlow()

    init {
        loadProfile()
    }

    fun loadProfile() {
        // Reset to Loading before the request so a retry after an Error shows progress again.
        _state.value = ProfileState.Loading
        scope.launch {
            try {
                val profile = apiClient.getProfile()
                _state.value = ProfileState.Loaded(profile)
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception has no message.
                _state.value = ProfileState.Error(e.message ?: "Ошибка загрузки профиля")
            }
        }
    }

    override fun onDestroy() {
        // Cancels any in-flight request; after this, loadProfile starts nothing new.
        scope.cancel()
    }

    sealed class ProfileState {
        data object Loading : ProfileState()
        data class Loaded(val profile: ProfileResponseDto) : ProfileState()
        data class Error(val message: String) : ProfileState()
    }
}
