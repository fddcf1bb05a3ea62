/*
 * Delegates the Decompose component context and exposes a retained profile view model plus a back
 * callback.
 */
package com.melvenor.navigation

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.instancekeeper.getOrCreate
import com.melvenor.core.data.remote.ApiClient
import com.melvenor.screens.profile.ProfileViewModel

class ProfileComponent(
    componentContext: ComponentContext,
    apiClient: ApiClient,
    val onBack: () -> Unit,
) : ComponentContext by componentContext {

    /**
     * getOrCreate builds the view model once and returns the kept instance afterwards, so
     * apiClient is used only on first creation.
     */
    val viewModel: ProfileViewModel = instanceKeeper.getOrCreate { ProfileViewModel(apiClient) }
}
