/*
 * Binds the sign-in step to a Decompose component; onAuthSuccess goes into the view model, while
 * the auth screen reads onBack from the component.
 */
package com.melvenor.navigation

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.instancekeeper.getOrCreate
import com.melvenor.core.data.repository.AuthRepository
import com.melvenor.screens.auth.AuthViewModel

class AuthComponent(
    componentContext: ComponentContext,
    authRepository: AuthRepository,
    val onAuthSuccess: () -> Unit,
    val onBack: () -> Unit,
) : ComponentContext by componentContext {

    /**
     * The view model is kept across configuration changes; a later getOrCreate returns the kept
     * instance and ignores the new arguments.
     */
    val viewModel: AuthViewModel = instanceKeeper.getOrCreate {
        AuthViewModel(
            authRepository = authRepository,
            onAuthSuccess = onAuthSuccess,
        )
    }
}
