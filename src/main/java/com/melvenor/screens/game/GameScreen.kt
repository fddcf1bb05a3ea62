/*
 * Renders one level of a tapping game whose screen is chosen entirely by the GameViewModel's
 * gameState flow. GameScreen collects that state, picks a content composable for the current
 * variant and routes user actions back to the view model through startLevel, onButtonClick and
 * resetGame. A LaunchedEffect keyed on the state hands a Completed result to onCompleted, and a
 * remembered flag keeps that call to once per run until a NotStarted state clears it. The
 * in-progress layout picks one of three arrangements: a 3x3 grid from explicit positions, rows
 * wrapped by button count, or a single button.
 */
package com.melvenor.screens.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvenor.core.domain.model.GameState
import com.melvenor.core.domain.model.LevelResult
import com.melvenor.ui.components.GameButton
import com.melvenor.ui.components.GameProgressBar
import com.melvenor.ui.theme.MelveNorColors

@Composable
fun GameScreen(
    viewModel: GameViewModel,
    onCompleted: (LevelResult) -> Unit
) {
    // Each new value emitted by the flow triggers recomposition and may restart the effect below.
    val state by viewModel.gameState.collectAsState()
    // Survives recomposition. If the flow emits a second Completed value that is not equal to the
    // first, the effect restarts, and this flag stops onCompleted from firing again.
    var hasNavigated by remember { mutableStateOf(false) }

    // The effect restarts only when state changes by equality. The delegated value is copied into
    // s so the when branches can smart-cast it.
    LaunchedEffect(state) {
        when (val s = state) {
            is GameState.Completed -> {
                if (!hasNavigated) {
                    hasNavigated = true
                    onCompleted(s.result)
                }
            }
            is GameState.NotStarted -> {
                // Сбрасываем флаг при возврате на начальный экран
                hasNavigated = false
            }
            else -> {}
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Completed shows only a spinner here, because the effect above already passed the result
        // to the caller.
        when (val s = state) {
            is GameState.NotStarted -> {
                NotStartedContent(onStart = { viewModel.startLevel() })
            }

            is GameState.InProgress -> {
                InProgressContent(
                    state = s,
                    onButtonClick = { index -> viewModel.onButtonClick(index) }
                )
            }

            is GameState.Completed -> {
                // Переход происходит автоматически
                CircularProgressIndicator(color = MelveNorColors.primary)
            }

            is GameState.Failed -> {
                FailedContent(state = s, onRetry = { viewModel.resetGame() })
            }
        }
    }
}

/**
 * Start screen. The button calls startLevel on the view model.
 */
@Composable
private fun NotStartedContent(onStart: () -> Unit) {
    Text(
        text = "Готов?",
        color = MelveNorColors.onBackground,
        style = MaterialTheme.typography.headlineLarge
    )
    Spacer(Modifier.height(16.dp))
    Text(
        text = "Нажми как можно быстрее!",
        color = MelveNorColors.onBackground.copy(alpha = 0.7f),
        style = MaterialTheme.typography.bodyLarge
    )
    Spacer(Modifier.height(48.dp))
    Button(
        onClick = onStart,
        colors = ButtonDefaults.buttonColors(
            containerColor = MelveNorColors.primary
        )
    ) {
        Text("СТАРТ", style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun InProgressContent(
    state: GameState.InProgress,
    onButtonClick: (Int) -> Unit
) {
    // Прогресс бар
    GameProgressBar(
        progress = state.progress,
        modifier = Modifier.fillMaxWidth()
    )

    Spacer(Modifier.height(24.dp))

    // Информация
    when {
        // A click target takes priority over a timer. If both values are set, only the click
        // counter is shown. The total is rebuilt as clicks plus remaining, e.g. 7 clicks and 3
        // remaining display "7 / 10".
        state.remainingClicks != null -> {
            Text(
                text = "${state.clicks} / ${state.clicks + (state.remainingClicks ?: 0)}",
                color = MelveNorColors.onBackground,
                style = MaterialTheme.typography.titleLarge
            )
        }
        state.remainingTimeMs != null -> {
            // Milliseconds are shown as seconds with one decimal, e.g. 2340 becomes "2.3 сек".
            // String.format uses the default locale, so the decimal separator may be a comma.
            Text(
                text = "%.1f сек".format((state.remainingTimeMs ?: 0L) / 1000.0),
                color = MelveNorColors.onBackground,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Кликов: ${state.clicks}",
                color = MelveNorColors.progressBarFill,
                style = MaterialTheme.typography.headlineMedium
            )
        }
    }

    Spacer(Modifier.height(48.dp))

    // These are copied into local vals so the null check below can smart-cast them.
    val positions = state.buttonPositions
    val visible = state.visibleButtons

    // Кнопки
    when {
        // Each pair is read as (column, row) and truncated with toInt. Only cells 0..2 in each
        // direction are drawn, so a button placed outside that range never appears.
        positions != null && visible != null -> {
            // Позиционированные кнопки
            val buttonSize = 80

            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Создаём сетку 3x3 (может быть неполной)
                for (row in 0 until 3) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // If two buttons share a cell, indexOfFirst picks the lower index. For
                        // example, with positions [(1,0),(0,2)], row 0 column 1 shows button "1"
                        // and row 2 column 0 shows button "2".
                        for (col in 0 until 3) {
                            // Находим кнопку для этой позиции
                            val btnIndex = positions.indexOfFirst { pair ->
                                pair.first.toInt() == col && pair.second.toInt() == row
                            }

                            // visible holds button indices, not grid cells. A hidden or empty cell
                            // gets a spacer of the same size so the grid keeps its shape.
                            if (btnIndex >= 0 && visible.contains(btnIndex)) {
                                val isActive = state.activeButtonIndex == btnIndex
                                GameButton(
                                    onClick = { onButtonClick(btnIndex) },
                                    text = (btnIndex + 1).toString(),
                                    size = buttonSize,
                                    isActive = isActive
                                )
                            } else {
                                // Пустое место
                                Spacer(Modifier.size(buttonSize.dp))
                            }
                        }
                    }
                }
            }
        }

        // Two or three buttons fit in one row. Larger counts wrap at three per row.
        state.buttonCount > 1 -> {
            // Множество кнопок
            val buttonsPerRow = if (state.buttonCount <= 3) state.buttonCount else 3
            // Ceiling division. For 5 buttons, rows = (5 + 2) / 3 = 2, and the second row holds
            // indices 3 and 4 only.
            val rows = (state.buttonCount + buttonsPerRow - 1) / buttonsPerRow

            for (row in 0 until rows) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    for (col in 0 until buttonsPerRow) {
                        val index = row * buttonsPerRow + col
                        // The last row may be short. Because of weight(1f), its buttons stretch to
                        // share the full width.
                        if (index < state.buttonCount) {
                            val isActive = state.activeButtonIndex == index
                            GameButton(
                                onClick = { onButtonClick(index) },
                                text = (index + 1).toString(),
                                modifier = Modifier.weight(1f),
                                size = 90,
                                isActive = isActive
                            )
                        }
                    }
                }
                // The gap is added only between rows, not after the last one.
                if (row < rows - 1) Spacer(Modifier.height(12.dp))
            }
        }

        else -> {
            // Одна кнопка
            GameButton(
                onClick = { onButtonClick(0) }
            )
        }
    }
}

/**
 * Shows the failure reason from the state. The retry button calls resetGame on the view model.
 */
@Composable
private fun FailedContent(state: GameState.Failed, onRetry: () -> Unit) {
    Text(
        text = "Ошибка",
        color = MelveNorColors.error,
        style = MaterialTheme.typography.headlineLarge
    )
    Spacer(Modifier.height(16.dp))
    Text(
        text = state.reason,
        color = MelveNorColors.onBackground,
        style = MaterialTheme.typography.bodyLarge
    )
    Spacer(Modifier.height(48.dp))
    Button(
        onClick = onRetry,
        colors = ButtonDefaults.buttonColors(
            containerColor = MelveNorColors.primary
        )
    ) {
        Text("ПОПРОБОВАТЬ СНОВА", style = MaterialTheme.typography.titleLarge)
    }
}
