/*
 * Drops the last config when more than one is stacked; one- or zero-item stacks return unchanged.
 */
package com.melvenor.navigation

object RootComponentOnBackToLevelsInlinedPopDefaultClosure : (List<RootComponent.Config>) -> List<RootComponent.Config> {
    override fun invoke(stack: List<RootComponent.Config>): List<RootComponent.Config> = stack.takeIf { it.size > 1 }?.dropLast(1) ?: stack
}
