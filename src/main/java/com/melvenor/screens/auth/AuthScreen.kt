/*
 * Draws the sign-in form from the view model's state and passes every edit and press back to it
 * through small handler objects, so the screen keeps no state of its own. The mode held in state
 * picks the title, the button labels and whether the name field appears. While a request runs, the
 * submit button is disabled and shows a spinner in place of its label.
 */
package com.melvenor.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.melvenor.ui.theme.MelveNorColors

/**
 * Link mode attaches an email account to the anonymous player; login mode signs in to one.
 */
@Composable
fun AuthScreen(
    viewModel: AuthViewModel,
    onBack: () -> Unit,
) {
    // collectAsState recomposes the screen on each new state, so every field below reads the
    // latest values.
    val state by viewModel.state.collectAsState()
    val isLink = state.mode == AuthViewModel.AuthMode.LINK

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (isLink) "Регистрация" else "Вход",
            color = MelveNorColors.onBackground,
            style = MaterialTheme.typography.headlineLarge,
        )
        Spacer(Modifier.height(24.dp))

        // An email error turns the field red and shows the message under it; supportingText stays
        // null, and takes no room, while there is no error.
        OutlinedTextField(
            value = state.email,
            onValueChange = EmailChangeHandler(viewModel),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            isError = state.emailError != null,
            supportingText = state.emailError?.let { { Text(it) } },
            singleLine = true,
        )
        OutlinedTextField(
            value = state.password,
            onValueChange = PasswordChangeHandler(viewModel),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            isError = state.passwordError != null,
            supportingText = state.passwordError?.let { { Text(it) } },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        if (isLink) {
            // This field appears only in link mode; in login mode it is left out of the layout
            // altogether.
            OutlinedTextField(
                value = state.displayName,
                onValueChange = DisplayNameChangeHandler(viewModel),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Имя") },
                singleLine = true,
            )
        }

        // A general error, as opposed to the per-field ones above, sits between the fields and the
        // submit button with its own spacer, so the form moves down only while an error is set.
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MelveNorColors.error, style = MaterialTheme.typography.bodyLarge)
        }
        Spacer(Modifier.height(24.dp))

        // Disabled while isLoading, so it cannot be pressed again until the running request ends.
        Button(
            onClick = SubmitHandler(viewModel),
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MelveNorColors.primary),
        ) {
            if (state.isLoading) {
                CircularProgressIndicator(color = MelveNorColors.onPrimary, modifier = Modifier.size(20.dp))
            } else {
                Text(if (isLink) "Зарегистрироваться" else "Войти", color = MelveNorColors.onPrimary)
            }
        }
        TextButton(onClick = ToggleModeHandler(viewModel)) {
            Text(if (isLink) "Уже есть аккаунт? Войти" else "Нет аккаунта? Зарегистрироваться")
        }
        // onBack leaves the screen without calling the view model.
        TextButton(onClick = onBack) { Text("← Назад") }
    }
}
