package com.melvenor.screens.auth

/**
 * Takes no arguments and asks the view model to submit.
 */
internal class AuthScreenAuthScreenClosure2x1x7x1(private val receiver: AuthViewModel) : Function0<Unit> {
  override fun invoke() {
    receiver.submit()
  }
}
