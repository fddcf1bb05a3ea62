/*
 * Zero-argument callback that forwards every invocation to the view model's toggleMode.
 */
package com.melvenor.screens.auth

internal class ToggleModeHandler(private val viewModel: AuthViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.toggleMode()
  }
}
