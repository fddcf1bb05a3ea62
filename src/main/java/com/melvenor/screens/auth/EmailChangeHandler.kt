/*
 * Passes each edit of the email field to AuthViewModel.onEmailChanged.
 */
package com.melvenor.screens.auth

internal class EmailChangeHandler(private val viewModel: AuthViewModel) : Function1<String, Unit> {
  override fun invoke(email: String) {
    viewModel.onEmailChanged(email)
  }
}
