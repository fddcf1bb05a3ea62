/*
 * Passes each edit of the password field to AuthViewModel.onPasswordChanged.
 */
package com.melvenor.screens.auth

internal class PasswordChangeHandler(private val viewModel: AuthViewModel) : Function1<String, Unit> {
  override fun invoke(password: String) {
    viewModel.onPasswordChanged(password)
  }
}
