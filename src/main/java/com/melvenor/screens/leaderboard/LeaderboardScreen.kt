/*
 * Shows the leaderboard for one level, driven by a state stream collected from
 * LeaderboardViewModel. The screen switches on the current state. A loading state shows a spinner.
 * A loaded state shows either an empty-level message or an optional position line and a scrolling
 * list of entry cards. An error state shows the message and a retry button that calls back into
 * the view model. Private helpers build each card, format a millisecond time when an entry has no
 * metric text, and turn the level id into the title label.
 */
package com.melvenor.screens.leaderboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melvenor.core.data.remote.dto.LeaderboardEntryDto
import com.melvenor.ui.theme.MelveNorColors

// ── Leaderboard Screen ──────────────────────────────────────────────────────────

@Composable
fun LeaderboardScreen(
    viewModel:         LeaderboardViewModel,
    onBack:            () -> Unit,
) {
    // collectAsState subscribes to the view model's state stream and recomposes the screen on
    // every new emission; the by delegate exposes the current value as state.
    val state by viewModel.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Рейтинг · ${levelName(viewModel.levelId)}") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("← Назад") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Binding the state to s lets each branch smart-cast it and read that branch's own
            // fields, such as entries, userPosition or message.
            when (val s = state) {
                is LeaderboardViewModel.LeaderboardState.Loading -> {
                    // The fixed 48dp spacer drops the spinner below the top bar, because the
                    // column is top-aligned.
                    Spacer(Modifier.height(48.dp))
                    CircularProgressIndicator(color = MelveNorColors.primary)
                }

                is LeaderboardViewModel.LeaderboardState.Loaded -> {
                    // An empty list gets a message instead of an empty LazyColumn, so the position
                    // line and the list appear only when at least one entry exists. The position
                    // line is also skipped whenever userPosition is null.
                    if (s.entries.isEmpty()) {
                        Spacer(Modifier.height(48.dp))
                        Text(
                            "Пока никто не прошёл этот уровень",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MelveNorColors.onBackground.copy(alpha = 0.6f),
                        )
                    } else {
                        // User's position
                        s.userPosition?.let { pos ->
                            Text(
                                "Ваша позиция: #$pos из ${s.totalPlayers}",
                                modifier = Modifier.padding(vertical = 8.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MelveNorColors.primary,
                            )
                        }

                        // fillMaxSize lets the list take the height left under the position text
                        // and scroll within it.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A card is marked as the viewer's own when its userId equals the view
                            // model's currentUserId; no key is passed, so rows are identified by
                            // position.
                            items(s.entries) { entry ->
                                LeaderboardEntryCard(
                                    entry,
                                    isCurrentUser = entry.userId == viewModel.currentUserId,
                                )
                            }
                        }
                    }
                }

                is LeaderboardViewModel.LeaderboardState.Error -> {
                    Spacer(Modifier.height(48.dp))
                    Text(
                        text = s.message,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MelveNorColors.error,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Retry only calls loadLeaderboard; the screen changes once that call leads to
                    // a new state being emitted into the collected stream.
                    Button(
                        onClick = { viewModel.loadLeaderboard() },
                        colors = ButtonDefaults.buttonColors(containerColor = MelveNorColors.primary),
                    ) { Text("Повторить") }
                }
            }
        }
    }
}

@Composable
private fun LeaderboardEntryCard(entry: LeaderboardEntryDto, isCurrentUser: Boolean) {
    // The viewer's own row gets a translucent primary tint in place of the plain surface color,
    // and its name is also drawn bold.
    val bg = if (isCurrentUser) MelveNorColors.primary.copy(alpha = 0.2f)
             else MelveNorColors.surface

    // Ranks 1 to 3 get distinct colors and bold text; for example, rank 2 uses onBackground, while
    // rank 7 falls through to onSurface at 60% alpha.
    val rankColor = when (entry.rank) {
        1 -> MelveNorColors.gold
        2 -> MelveNorColors.onBackground
        3 -> MelveNorColors.bronze
        else -> MelveNorColors.onSurface.copy(alpha = 0.6f)
    }

    // clip comes before background so the fill follows the rounded corners, and padding comes
    // after so the row sits inside the filled area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(12.dp),
    ) {
        // The row holds a fixed 48dp rank column, a name column with weight 1f that takes all
        // leftover width, and the metric at the end. A blank metric falls back to the formatted
        // timeMs.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rank
            Text(
                "#${entry.rank}",
                modifier = Modifier.width(48.dp),
                style = MaterialTheme.typography.titleMedium,
                color = rankColor,
                fontWeight = if (entry.rank <= 3) FontWeight.Bold else FontWeight.Normal,
            )

            // Name
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    entry.displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MelveNorColors.onSurface,
                    fontWeight = if (isCurrentUser) FontWeight.Bold else FontWeight.Normal,
                )
            }

            // Time or metric
            Text(
                entry.metric.ifBlank { formatTime(entry.timeMs) },
                style = MaterialTheme.typography.titleMedium,
                color = MelveNorColors.onSurface,
            )
        }
    }
}

/**
 * Splits a millisecond count into whole seconds and a millisecond remainder; for example, 65042
 * gives 65 and 42, which renders as "65.042с".
 */
private fun formatTime(timeMs: Long): String {
    val seconds = timeMs / 1000
    val millis  = timeMs % 1000
    // padStart keeps the fraction at three digits, so 5 ms renders as .005 rather than .5.
    return "$seconds.${millis.toString().padStart(3, '0')}с"
}

/**
 * Turns an id of the form level_<a>_<b> into the title label; for example, "level_3_12" becomes
 * "Глава 3-12".
 */
private fun levelName(levelId: String): String {
    val r = Regex("level_(\\d+)_(\\d+)").matchEntire(levelId)
    // matchEntire requires the whole id to fit the pattern, so any other id, including one with
    // extra text around the numbers, is shown unchanged.
    return if (r != null) "Глава ${r.groupValues[1]}-${r.groupValues[2]}" else levelId
}
