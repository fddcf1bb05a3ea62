package com.melvenor.screens.auth

/**
 * Passes each new display name value straight through to the view model.
 */
internal class AuthScreenAuthScreenClosure2x1x5x1(private val receiver: AuthViewModel) : Function1<String, Unit> {
  override fun invoke(p0: String) {
    receiver.onDisplayNameChanged(p0)
  }
}
