/*
 * Renders the result screen shown after a level ends, driven entirely by the view model's state
 * flow. The state takes one of three shapes: a spinner while the result is submitted, a full
 * summary on success, and a reduced summary on error with only replay and level-list buttons. On
 * success the layout picks its headline metric and its record comparison by whether the level is
 * scored by clicks or by time, then lists XP, medals and any level-up. Navigation goes through the
 * caller's callbacks, and the leaderboard callback receives the view model's level id. A private
 * helper formats signed millisecond differences.
 */
package com.melvenor.screens.complete

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melvenor.ui.theme.MelveNorColors

import kotlin.math.abs

import kotlinx.coroutines.delay

/**
 * Stateless apart from the button-reveal flag; all result data comes from viewModel.state, so the
 * screen redraws whenever the view model emits a new CompleteState.
 */
@Composable
fun LevelCompleteScreen(
    viewModel: LevelCompleteViewModel,
    onReplay: () -> Unit,
    onBackToLevels: () -> Unit,
    onLeaderboard: (String) -> Unit = {},
) {
    // collectAsState subscribes for as long as this composable is in composition and triggers
    // recomposition on every new emission.
    val state by viewModel.state.collectAsState()

    // Buttons fade in after a short pause
    var buttonsVisible by remember { mutableStateOf(false) }
    // Keyed on Unit, so the timer starts once, at first composition, and not when Success arrives.
    // If submission takes longer than a second, the buttons are already due when the summary first
    // appears. The flag lives in remember, so recreating the screen resets it and restarts the
    // delay.
    LaunchedEffect(Unit) {
        delay(1000)
        buttonsVisible = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Copying the delegated state into a local lets the compiler smart-cast it inside each
        // branch, which a delegated property does not allow.
        when (val currentState = state) {
            is LevelCompleteViewModel.CompleteState.Submitting -> {
                Text(
                    text = "Отправка результата...",
                    color = MelveNorColors.onBackground,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(color = MelveNorColors.primary)
            }

            is LevelCompleteViewModel.CompleteState.Success -> {
                Text(
                    text = "Уровень пройден!",
                    color = MelveNorColors.success,
                    style = MaterialTheme.typography.headlineLarge,
                )

                Spacer(Modifier.height(24.dp))

                // The scoring mode decides which metric is the headline and which is shown smaller
                // and dimmed at 0.7 alpha. Both are always shown.
                if (currentState.clickBased) {
                    Text(
                        text = "Кликов: ${currentState.clicks}",
                        color = MelveNorColors.onBackground,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    // String.format uses the device's default locale, so the decimal separator may
                    // be a comma. For example, 12340 ms renders as 12.34 or 12,34.
                    Text(
                        text = "Время: ${"%.2f".format(currentState.timeMs / 1000.0)} сек",
                        color = MelveNorColors.onBackground.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                } else {
                    Text(
                        text = "Время: ${"%.2f".format(currentState.timeMs / 1000.0)} сек",
                        color = MelveNorColors.onBackground,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Кликов: ${currentState.clicks}",
                        color = MelveNorColors.onBackground.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Only the previous-best field that matches the scoring mode counts. A click-based
                // level with a stored best time but no best clicks is treated as having no
                // previous best.
                val hasPreviousBest = if (currentState.clickBased) {
                    currentState.previousBestClicks != null
                } else {
                    currentState.previousBestTimeMs != null
                }

                // There are four outcomes. A new best with a prior record shows the comparison. A
                // new best with no prior record shows the first-completion message. A non-best
                // with a prior record shows the stored record. A non-best with no record shows
                // nothing here.
                if (currentState.isNewBest) {
                    if (hasPreviousBest) {
                        Text(
                            text = "Новый рекорд!",
                            color = MelveNorColors.secondary,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        if (currentState.clickBased) {
                            // This cannot be null here, because hasPreviousBest tested this exact
                            // field under the same clickBased value.
                            val prevClicks = currentState.previousBestClicks!!
                            val improvement = currentState.clicks - prevClicks
                            Text(
                                text = "Предыдущий: $prevClicks кл. · Улучшение: +$improvement кл.",
                                color = MelveNorColors.success,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        } else {
                            val prevTime = currentState.previousBestTimeMs!!
                            // This is positive when the new run is faster. For example, a previous
                            // 15000 ms against a current 12340 ms gives 2660, rendered by
                            // formatTime as 2.660с.
                            val improvement = prevTime - currentState.timeMs
                            Text(
                                text = "Предыдущий: ${formatTime(prevTime)} · Улучшение: ${formatTime(improvement)}",
                                color = MelveNorColors.success,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        Text(
                            text = "Первое прохождение!",
                            color = MelveNorColors.secondary,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                } else if (hasPreviousBest) {
                    // The time branch relies on the same hasPreviousBest check for its non-null
                    // assertion. The click branch interpolates the nullable value directly, which
                    // cannot be null here for the same reason.
                    val bestText = if (currentState.clickBased) {
                        "Ваш рекорд: ${currentState.previousBestClicks} кл."
                    } else {
                        "Ваш рекорд: ${formatTime(currentState.previousBestTimeMs!!)}"
                    }
                    Text(
                        text = bestText,
                        color = MelveNorColors.onBackground.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // The position is shown exactly as received, with no check for zero or negative
                // values.
                Text(
                    text = "#${currentState.position} в рейтинге",
                    color = MelveNorColors.primary,
                    style = MaterialTheme.typography.headlineMedium,
                )

                Spacer(Modifier.height(8.dp))

                // Known source codes map to fixed labels, and any other code is printed as
                // received. Entries are shown in the order the breakdown list gives them.
                currentState.xpBreakdown.forEach { xp ->
                    val label = when (xp.source) {
                        "NEW_BEST" -> "Новый рекорд"
                        "LEVEL_COMPLETE" -> "Прохождение"
                        "MEDAL" -> "Медаль"
                        else -> xp.source
                    }
                    Text(
                        text = "$label +${xp.amount} XP",
                        color = MelveNorColors.progressBarFill,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // The total is read from the state and is not summed from the breakdown above, so
                // the two may differ if the server sends inconsistent values.
                Text(
                    text = "Итого: +${currentState.totalXpGained} XP",
                    color = MelveNorColors.progressBarFill,
                    style = MaterialTheme.typography.titleMedium,
                )

                // The spacer sits inside the check, so no gap is added when there are no new
                // medals.
                if (currentState.newMedals.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    currentState.newMedals.forEach { medal ->
                        Text(
                            text = "\uD83C\uDFC5 ${medal.name} (+${medal.points} XP)",
                            color = MelveNorColors.gold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                if (currentState.leveledUp) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Уровень повышен! Уровень ${currentState.newLevel}",
                        color = MelveNorColors.success,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }

                Spacer(Modifier.height(32.dp))

                // Only the Success branch delays its buttons. The Error branch shows its buttons
                // at once.
                AnimatedVisibility(
                    visible = buttonsVisible,
                    enter = fadeIn(),
                ) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Button(
                            onClick = onReplay,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = MelveNorColors.primary),
                        ) {
                            Text("Играть снова", color = MelveNorColors.onPrimary)
                        }

                        Spacer(Modifier.height(12.dp))

                        // The level id is read from the view model at click time. With the default
                        // no-op callback this button does nothing.
                        OutlinedButton(
                            onClick = { onLeaderboard(viewModel.levelId) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Таблица лидеров")
                        }

                        Spacer(Modifier.height(12.dp))

                        OutlinedButton(
                            onClick = onBackToLevels,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Уровни")
                        }
                    }
                }
            }

            is LevelCompleteViewModel.CompleteState.Error -> {
                // The Error branch still reports completion and the run time, from the local
                // result, and flags only that the server did not receive it. It offers no
                // leaderboard button.
                Text(
                    text = "Уровень пройден!",
                    color = MelveNorColors.success,
                    style = MaterialTheme.typography.headlineLarge,
                )

                Spacer(Modifier.height(16.dp))

                // Unlike the success layout, the time is always the headline here, whatever the
                // scoring mode.
                Text(
                    text = "Время: ${"%.2f".format(currentState.timeMs / 1000.0)} сек",
                    color = MelveNorColors.onBackground,
                    style = MaterialTheme.typography.headlineMedium,
                )

                Spacer(Modifier.height(16.dp))

                Text(
                    text = "Не удалось отправить на сервер",
                    color = MelveNorColors.error,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(32.dp))

                Button(
                    onClick = onReplay,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MelveNorColors.primary),
                ) {
                    Text("Играть снова", color = MelveNorColors.onPrimary)
                }

                Spacer(Modifier.height(12.dp))

                OutlinedButton(
                    onClick = onBackToLevels,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Уровни")
                }
            }
        }
    }
}

/**
 * This produces seconds and a three-digit millisecond part with an explicit minus for negative
 * input. Example: -45 gives abs 45, seconds 0, ms 45 padded to 045, so the result is -0.045с.
 * 12345 gives 12.345с.
 */
private fun formatTime(timeMs: Long): String {
    // The sign is taken separately so that the division and remainder work on a non-negative
    // value. Negative input to % would otherwise yield a negative millisecond part.
    val abs = abs(timeMs)
    val sign = if (timeMs < 0) "-" else ""
    val seconds = abs / 1000
    val ms = abs % 1000
    // padStart keeps the fractional part at three digits, so 5 ms renders as .005 rather than .5.
    return "$sign$seconds.${ms.toString().padStart(3, '0')}с"
}
