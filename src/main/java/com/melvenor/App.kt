/*
 * Renders the root navigation content inside the app theme, passing the component straight
 * through.
 */
package com.melvenor

import androidx.compose.runtime.Composable
import com.melvenor.navigation.RootComponent
import com.melvenor.navigation.RootContent
import com.melvenor.ui.theme.MelveNorTheme

@Composable
fun App(rootComponent: RootComponent) {
    MelveNorTheme {
        RootContent(rootComponent = rootComponent)
    }
}
