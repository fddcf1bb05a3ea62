/*
 * Binds RootComponent.createChild to a given receiver as a two-argument function from Config and
 * ComponentContext to Child, with reflection metadata giving the method's name and JVM signature.
 */
package com.melvenor.navigation

import com.arkivanov.decompose.ComponentContext
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to [RootComponent.createChild] bound to a [RootComponent] receiver.
 */
internal class RootComponentChildStackClosure(receiver: Any) : FunctionReferenceImpl(
    2,
    receiver,
    RootComponent::class.java,
    "createChild",
    "createChild(Lcom/melvenor/navigation/RootComponent\$Config;Lcom/arkivanov/decompose/ComponentContext;)Lcom/melvenor/navigation/RootComponent\$Child;",
    0
),
    Function2<RootComponent.Config, ComponentContext, Any?> {
    /**
     * The receiver is cast on every call, so a receiver that is not a RootComponent throws
     * ClassCastException.
     */
    override fun invoke(config: RootComponent.Config, componentContext: ComponentContext): RootComponent.Child =
        (receiver as RootComponent).createChild(config, componentContext)
}
