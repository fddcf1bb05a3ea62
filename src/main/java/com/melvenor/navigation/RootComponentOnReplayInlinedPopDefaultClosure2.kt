/*
 * Two-argument function object receiving the new stack first and the old stack second, returning
 * Unit.
 */
package com.melvenor.navigation

class RootComponentOnReplayInlinedPopDefaultClosure2 : Function2<List<RootComponent.Config>, List<RootComponent.Config>, Unit> {
  override fun invoke(newStack: List<RootComponent.Config>, oldStack: List<RootComponent.Config>) {
    if (newStack.size < oldStack.size) {
    }
  }

}
