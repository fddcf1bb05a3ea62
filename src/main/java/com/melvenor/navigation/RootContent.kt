/*
 * Renders the root component's child stack with Decompose's Children, drawing each active child
 * through RootChildScreens.activeChildScreen.
 */
package com.melvenor.navigation

import androidx.compose.runtime.Composable
import com.arkivanov.decompose.extensions.compose.stack.Children

@Composable
fun RootContent(rootComponent: RootComponent) {
  Children(
      stack = rootComponent.childStack,
      content = RootChildScreens.activeChildScreen,
  )
}
