/*
 * Pops the top config when two or more are stacked, so [A, B] becomes [A]; otherwise unchanged.
 */
package com.melvenor.navigation

object RootComponentOnReplayInlinedPopDefaultClosure : (List<RootComponent.Config>) -> List<RootComponent.Config> {
    override fun invoke(stack: List<RootComponent.Config>): List<RootComponent.Config> = stack.takeIf { it.size > 1 }?.dropLast(1) ?: stack
}
