/*
 * Pushes the held config B onto the stack unless B is already last, so [A] becomes [A, B] and [A,
 * B] is unchanged.
 */
package com.melvenor.navigation

class RootComponentOnNavigateToAuthInlinedPushNewDefaultClosure(
    private val configuration: RootComponent.Config,
) : (List<RootComponent.Config>) -> List<RootComponent.Config> {
    /**
     * An empty stack makes last() throw NoSuchElementException.
     */
    override fun invoke(stack: List<RootComponent.Config>): List<RootComponent.Config> = if (stack.last() == configuration) stack else stack + configuration
}
