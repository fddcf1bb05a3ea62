/*
 * Loads the leaderboard for one level through GameRepository and publishes it as a state flow of
 * Loading, Loaded or Error. Loading starts at construction and is repeated by each call to
 * loadLeaderboard. Requests run in a main-dispatcher scope that onDestroy cancels.
 */
package com.melvenor.screens.leaderboard

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import com.melvenor.core.data.remote.dto.LeaderboardEntryDto
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.core.data.repository.GameRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LeaderboardViewModel(
    private val gameRepository: GameRepository,
    private val authRepository: AuthRepository,
    val levelId: String
) : InstanceKeeper.Instance {
    
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later reloads can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    private val _state = MutableStateFlow<LeaderboardState>(LeaderboardState.Loading)
    val state: StateFlow<LeaderboardState> = _state.asStateFlow()
    
    init {
        loadLeaderboard()
    }
    
    /**
     * Read from AuthRepository on every access rather than cached, so the screen can match its own
     * entry against the list.
     */
    val currentUserId: Long? get() = authRepository.userId
    
    fun loadLeaderboard() {
        // Set before launching, so a reload shows Loading again instead of the previous Loaded or
        // Error.
        _state.value = LeaderboardState.Loading
        
        scope.launch {
            // The result is a Result value, so a failure it carries goes to onFailure below
            // instead of leaving the state stuck on Loading.
            val result = gameRepository.getLeaderboard(levelId)
            result.onSuccess { leaderboardResponse ->
                _state.value = LeaderboardState.Loaded(
                    entries = leaderboardResponse.entries,
                    userPosition = leaderboardResponse.userPosition,
                    totalPlayers = leaderboardResponse.totalPlayers
                )
            }
            // Falls back to a fixed Russian message when the error has no message of its own.
            result.onFailure { error ->
                _state.value = LeaderboardState.Error(
                    message = error.message ?: "Ошибка загрузки рейтинга"
                )
            }
        }
    }
    
    /**
     * Cancels any load still in flight, so it cannot write state after the instance is destroyed.
     */
    override fun onDestroy() {
        scope.cancel()
    }
    
    sealed class LeaderboardState {
        data object Loading : LeaderboardState()
        data class Loaded(
            val entries: List<LeaderboardEntryDto>,
            val userPosition: Int?,
            val totalPlayers: Int
        ) : LeaderboardState()
        data class Error(val message: String) : LeaderboardState()
    }
}
