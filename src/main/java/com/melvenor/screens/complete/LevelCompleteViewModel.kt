/*
 * Submits one finished level result to the game repository when the view model is created and
 * exposes the outcome as a state flow. The state starts as Submitting and is then replaced by
 * Success, built from the response plus the local clicks and time, or by Error. All work runs in a
 * main-dispatcher scope that onDestroy cancels.
 */
package com.melvenor.screens.complete

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import com.melvenor.core.data.remote.dto.MedalUnlockedDto
import com.melvenor.core.data.remote.dto.XpGainDto
import com.melvenor.core.data.repository.GameRepository
import com.melvenor.core.domain.model.LevelResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LevelCompleteViewModel(
    private val gameRepository: GameRepository,
    private val result: LevelResult
) : InstanceKeeper.Instance {

    sealed class CompleteState {
        data object Submitting : CompleteState()
        /**
         * Clicks and timeMs come from the local result, not the response, and Error carries them
         * too, so the run's stats exist whichever way submission ends.
         */
        data class Success(
            val position: Int,
            val isNewBest: Boolean,
            val previousBestTimeMs: Long?,
            val previousBestClicks: Int?,
            val clickBased: Boolean,
            val totalXpGained: Int,
            val xpBreakdown: List<XpGainDto>,
            val newMedals: List<MedalUnlockedDto>,
            val newLevel: Int,
            val leveledUp: Boolean,
            val clicks: Int,
            val timeMs: Long
        ) : CompleteState()

        data class Error(
            val message: String,
            val clicks: Int,
            val timeMs: Long
        ) : CompleteState()
    }

    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow<CompleteState>(CompleteState.Submitting)
    val state: StateFlow<CompleteState> = _state.asStateFlow()
    /**
     * Guard so one instance launches at most one submission, even if submitResult were called
     * again.
     */
    private var submitted = false

    val levelId: String = result.levelId

    init {
        // Submission starts at construction, so creating the view model is enough to send the
        // result.
        submitResult()
    }

    private fun submitResult() {
        if (submitted) return
        submitted = true
        scope.launch {
            // The returned value's onSuccess and onFailure each write exactly one terminal state.
            gameRepository.submitResult(result)
                .onSuccess { r ->
                    _state.value = CompleteState.Success(
                        position = r.position,
                        isNewBest = r.isNewBest,
                        previousBestTimeMs = r.previousBestTimeMs,
                        previousBestClicks = r.previousBestClicks,
                        clickBased = r.clickBased,
                        totalXpGained = r.totalXpGained,
                        xpBreakdown = r.xpGained,
                        newMedals = r.newMedals,
                        newLevel = r.newLevel,
                        leveledUp = r.leveledUp,
                        clicks = result.clicks,
                        timeMs = result.timeMs
                    )
                }
                .onFailure {
                    // Falls back to fixed text when the exception carries no message.
                    _state.value = CompleteState.Error(
                        it.message ?: "Ошибка",
                        result.clicks,
                        result.timeMs
                    )
                }
        }
    }

    override fun onDestroy() {
        // Cancels any in-flight submission so no state is written after destruction; the scope's
        // own job stays active.
        scope.coroutineContext.cancelChildren()
    }
}
