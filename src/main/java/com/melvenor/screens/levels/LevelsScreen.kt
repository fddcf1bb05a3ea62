/*
 * Renders the level-selection screen: a header that switches between a sign-in link and the
 * signed-in user's name with a logout button, then a body picked by the view model's loading
 * state. Four flows from LevelsViewModel are collected as Compose state, so any emission from them
 * recomposes the screen, and positions are refreshed once on entry. Each loaded level becomes a
 * clickable LevelCard showing its type label, chapter and order, plus the user's position from
 * userPositions when one exists for that level id. Level choice, auth and profile navigation are
 * handed to the caller's callbacks, while logout and retry go straight to the view model.
 */
package com.melvenor.screens.levels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.melvenor.core.domain.model.LevelDefinition
import com.melvenor.core.domain.model.LevelType
import com.melvenor.ui.theme.MelveNorColors

@Composable
fun LevelsScreen(
    viewModel: LevelsViewModel,
    onLevelSelected: (LevelDefinition) -> Unit,
    onNavigateToAuth: () -> Unit = {},
    onNavigateToProfile: () -> Unit = {}
) {
    val state by viewModel.state.collectAsState()
    val isAnonymous by viewModel.isAnonymous().collectAsState()
    val displayName by viewModel.displayName.collectAsState()
    val userPositions by viewModel.userPositions.collectAsState()

    // The key Unit never changes, so refreshPositions runs once when the screen enters composition
    // and not on every recomposition; leaving and re-entering the screen runs it again.
    LaunchedEffect(Unit) {
        viewModel.refreshPositions()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header with auth state
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Уровни",
                color = MelveNorColors.onBackground,
                style = MaterialTheme.typography.headlineLarge
            )
            // The branch follows the collected isAnonymous value, so the header switches as soon
            // as that flow emits a different value.
            if (isAnonymous) {
                TextButton(onClick = onNavigateToAuth) {
                    Text("Войти / Зарегистрироваться", color = MelveNorColors.primary)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onNavigateToProfile) {
                        // A null displayName yields an empty label, yet the button stays clickable
                        // and still opens the profile.
                        Text(displayName ?: "", color = MelveNorColors.onBackground)
                    }
                    TextButton(onClick = { viewModel.logout() }) {
                        Text("Выйти", color = MelveNorColors.error)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Copying the delegated state into a local val is what allows the smart cast, so each
        // branch can read fields such as levels or message of its own subtype.
        when (val currentState = state) {
            is LevelsViewModel.LevelsState.Loading -> {
                CircularProgressIndicator(color = MelveNorColors.primary)
            }
            is LevelsViewModel.LevelsState.Loaded -> {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // A level id absent from userPositions gives null, and the card then shows no
                    // position.
                    items(currentState.levels) { level ->
                        LevelCard(
                            level = level,
                            userPosition = userPositions[level.id],
                            onClick = { onLevelSelected(level) }
                        )
                    }
                }
            }
            is LevelsViewModel.LevelsState.Error -> {
                Text(
                    text = currentState.message,
                    color = MelveNorColors.error,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Retry only calls loadLevels; the screen changes only once the state flow emits a
                // new value.
                Button(
                    onClick = { viewModel.loadLevels() },
                    colors = ButtonDefaults.buttonColors(containerColor = MelveNorColors.primary)
                ) {
                    Text("Retry")
                }
            }
        }
    }
}

@Composable
private fun LevelCard(
    level: LevelDefinition,
    userPosition: Int?,
    onClick: () -> Unit
) {
    // Modifier order matters here: clip comes before background so the surface colour takes the
    // rounded corners, and clickable comes before padding so the whole card, padding included, is
    // the touch target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MelveNorColors.surface)
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = levelTypeName(level.type),
                    color = MelveNorColors.onSurface,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(modifier = Modifier.height(4.dp))
                // For chapter 2 and orderInChapter 3 this reads "Глава 2 · Уровень 3"; the
                // subtitle is drawn at 60% alpha of onSurface.
                Text(
                    text = "Глава ${level.chapter} · Уровень ${level.orderInChapter}",
                    color = MelveNorColors.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // For a position of 5 the card shows "#5" on the right; with null, the Row keeps only
            // the left column.
            if (userPosition != null) {
                Text(
                    text = "#$userPosition",
                    color = MelveNorColors.primary,
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }
    }
}

/**
 * The when has no else branch, so each LevelType value needs its own label here, and a newly added
 * value stops the build until it is mapped.
 */
private fun levelTypeName(type: LevelType): String = when (type) {
    LevelType.SINGLE_BUTTON -> "Жми!"
    LevelType.SEQUENTIAL_BUTTONS -> "По порядку"
    LevelType.SPEED_CHALLENGE -> "Скорость"
    LevelType.TIME_CHALLENGE -> "На время"
    LevelType.RANDOM_POSITION -> "Реакция"
    LevelType.CATCH_BUTTON -> "Лови!"
}
