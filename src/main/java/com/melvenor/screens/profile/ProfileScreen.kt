/*
 * Shows the player's profile under a top bar that holds a back button. The body follows
 * ProfileViewModel's state: a spinner while loading, then the name, account kind, level and total
 * XP, or an error message with a retry button. The screen starts a load only through that retry
 * button.
 */
package com.melvenor.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import com.melvenor.ui.theme.MelveNorColors

@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsState()

    // The scaffold's padding keeps the body clear of the top bar, and the extra 16 dp is the
    // body's own margin.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Профиль") },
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
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Binding state to s lets each branch use the smart-cast subtype; this when has no
            // else, so a new ProfileState subtype will not compile until it gets a branch here.
            when (val s = state) {
                is ProfileViewModel.ProfileState.Loading -> {
                    CircularProgressIndicator(color = MelveNorColors.primary)
                }

                is ProfileViewModel.ProfileState.Loaded -> {
                    // A player without a display name is shown by a fixed label followed by their
                    // numeric id.
                    Text(
                        text = s.profile.displayName ?: "Игрок ${s.profile.id}",
                        color = MelveNorColors.onBackground,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // The account kind comes only from isAnonymous and is dimmed to 70% alpha as
                    // secondary text.
                    Text(
                        text = if (s.profile.isAnonymous) "Анонимный аккаунт" else "Аккаунт с email",
                        color = MelveNorColors.onBackground.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Level and XP appear exactly as the server sent them; nothing is computed
                    // here.
                    Text(
                        text = "Уровень ${s.profile.level}",
                        color = MelveNorColors.primary,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = "Опыт: ${s.profile.totalXp} XP",
                        color = MelveNorColors.progressBarFill,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }

                is ProfileViewModel.ProfileState.Error -> {
                    Text(
                        text = s.message,
                        color = MelveNorColors.error,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Retry calls loadProfile again, and the screen then shows whatever state that
                    // call sets.
                    Button(
                        onClick = { viewModel.loadProfile() },
                        colors = ButtonDefaults.buttonColors(containerColor = MelveNorColors.primary),
                    ) { Text("Повторить") }
                }
            }
        }
    }
}
