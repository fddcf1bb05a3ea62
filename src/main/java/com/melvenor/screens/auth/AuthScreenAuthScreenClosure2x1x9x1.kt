package com.melvenor.screens.auth

/**
 * Takes no arguments and asks the view model to toggle mode.
 */
internal class AuthScreenAuthScreenClosure2x1x9x1(private val receiver: AuthViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.toggleMode()
  }
}
