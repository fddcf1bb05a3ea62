package com.melvenor.navigation

class RootComponentOnNavigateToAuthInlinedPushNewDefaultClosure2 : (List<RootComponent.Config>, List<RootComponent.Config>) -> Unit {
    /**
     * newStack is the result and oldStack the stack before it, so a push shows as newStack being
     * larger.
     */
    override fun invoke(newStack: List<RootComponent.Config>, oldStack: List<RootComponent.Config>) {
        // No completion callback is run after the push
        if (newStack.size > oldStack.size) {
        }
    }
}
