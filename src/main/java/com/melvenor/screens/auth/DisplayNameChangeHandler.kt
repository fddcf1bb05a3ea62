/*
 * Passes each edit of the display-name field to AuthViewModel.onDisplayNameChanged.
 */
package com.melvenor.screens.auth

internal class DisplayNameChangeHandler(private val viewModel: AuthViewModel) : Function1<String, Unit> {
  override fun invoke(displayName: String) {
    viewModel.onDisplayNameChanged(displayName)
  }
}
