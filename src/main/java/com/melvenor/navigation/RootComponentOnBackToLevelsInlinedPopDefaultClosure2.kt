package com.melvenor.navigation

class RootComponentOnBackToLevelsInlinedPopDefaultClosure2 : (List<RootComponent.Config>, List<RootComponent.Config>) -> Unit {
    /**
     * newStack is the result and oldStack the stack before it, so a pop shows as newStack being
     * smaller.
     */
    override fun invoke(newStack: List<RootComponent.Config>, oldStack: List<RootComponent.Config>) {
        // No completion callback is run after the pop
        if (newStack.size < oldStack.size) {
        }
    }
}
