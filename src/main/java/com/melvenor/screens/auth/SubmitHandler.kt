/*
 * Zero-argument callback that forwards every invocation to the view model's submit.
 */
package com.melvenor.screens.auth

internal class SubmitHandler(private val viewModel: AuthViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.submit()
  }
}
