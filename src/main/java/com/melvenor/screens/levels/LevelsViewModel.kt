package com.melvenor.screens.levels

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.core.data.repository.GameRepository
import com.melvenor.core.domain.model.LevelDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Keeps the levels list and the player's ranks; onLevelsLoaded is called on every successful load,
 * reloads included.
 */
class LevelsViewModel(
    private val gameRepository: GameRepository,
    private val authRepository: AuthRepository,
    private val onLevelsLoaded: (List<LevelDefinition>) -> Unit,
) : InstanceKeeper.Instance {

    sealed class LevelsState {
        data object Loading : LevelsState()
        data class Loaded(val levels: List<LevelDefinition>) : LevelsState()
        data class Error(val message: String) : LevelsState()
    }

    /**
     * SupervisorJob keeps one failed load from cancelling the scope; Main keeps state writes on
     * the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loadJob: Job? = null

    private val _state = MutableStateFlow<LevelsState>(LevelsState.Loading)
    val state: StateFlow<LevelsState> = _state.asStateFlow()

    /**
     * Read once here; the collector in init keeps these in step with the repository.
     */
    private val _isAnonymous = MutableStateFlow(authRepository.isAnonymous)
    private val isAnonymousFlow: StateFlow<Boolean> = _isAnonymous.asStateFlow()
    private val _displayName = MutableStateFlow(authRepository.displayName)
    val displayName: StateFlow<String?> = _displayName.asStateFlow()

    /** Level id to the player's rank on that level's leaderboard; levels without a rank are absent. */
    private val _userPositions = MutableStateFlow<Map<String, Int>>(emptyMap())
    val userPositions: StateFlow<Map<String, Int>> = _userPositions.asStateFlow()

    init {
        // A login, link or logout bumps authVersion, a restored session only sets isLoggedIn:
        // either brings the header, the list and the ranks up to date.
        scope.launch {
            // Each emission reloads the list, and a successful load then refreshes the ranks.
            combine(authRepository.authVersion, authRepository.isLoggedIn) { _, _ -> }.collect {
                _isAnonymous.value = authRepository.isAnonymous
                _displayName.value = authRepository.displayName
                loadLevels()
            }
        }
    }

    /** The same flow on every call, so the screen's collector is not restarted at each recomposition. */
    fun isAnonymous(): StateFlow<Boolean> = isAnonymousFlow

    fun loadLevels() {
        // Cancels the previous load so an older response cannot overwrite a newer one.
        loadJob?.cancel()
        _state.value = LevelsState.Loading
        loadJob = scope.launch {
            gameRepository.getLevels()
                .onSuccess { levels ->
                    _state.value = LevelsState.Loaded(levels)
                    onLevelsLoaded(levels)
                    refreshPositions()
                }
                .onFailure { _state.value = LevelsState.Error(it.message ?: "Ошибка загрузки уровней") }
        }
    }

    fun refreshPositions() {
        // Ranks are looked up only for a loaded list; in any other state this does nothing.
        val levels = (_state.value as? LevelsState.Loaded)?.levels ?: return
        scope.launch {
            // One leaderboard request per level, in turn; failed requests and levels without a
            // rank are dropped, e.g. six levels with two ranked give a map of two.
            _userPositions.value = levels.mapNotNull { level ->
                gameRepository.getLeaderboard(level.id).getOrNull()?.userPosition?.let { level.id to it }
            }.toMap()
        }
    }

    /** After a logout the player goes on anonymously, as on a first start. */
    fun logout() {
        authRepository.logout()
        // Local tokens are cleared at once; the new anonymous login runs in the background.
        scope.launch { authRepository.anonymousLogin() }
    }

    override fun onDestroy() {
        // Stops any running load and rank lookup along with the collector.
        scope.cancel()
    }
}
