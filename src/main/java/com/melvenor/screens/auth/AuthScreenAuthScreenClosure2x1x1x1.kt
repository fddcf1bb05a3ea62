package com.melvenor.screens.auth

/**
 * Passes each new email value straight through to the view model.
 */
internal class AuthScreenAuthScreenClosure2x1x1x1(private val receiver: AuthViewModel) : Function1<String, Unit> {
  override fun invoke(p0: String) {
    receiver.onEmailChanged(p0)
  }
}
