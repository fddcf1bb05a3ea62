/*
 * Defines the colour constants that composables use directly, and a Material 3 dark theme built
 * from some of them. The theme wraps the whole app in a full-size surface painted in the
 * background colour. Composables can take colours from either source, and the two differ on
 * surface.
 */
package com.melvenor.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The game's palette: a dark background with light text, blue for what can be pressed and the
 * active game button, grey-blue surfaces for cards and inactive buttons.
 */
object MelveNorColors {
    val primary = Color(0xFF3D7BF7)
    val onPrimary = Color(0xFFFFFFFF)
    val secondary = Color(0xFFFFB300)
    val background = Color(0xFF111827)
    val onBackground = Color(0xFFF3F4F6)
    val surface = Color(0xFF374151)
    val onSurface = Color(0xFFE5E7EB)
    val error = Color(0xFFF87171)
    val success = Color(0xFF4ADE80)
    val progressBarFill = Color(0xFF22D3EE)
    val gold = Color(0xFFFFD700)
    val bronze = Color(0xFFCD7F32)
}

@Composable
fun MelveNorTheme(content: @Composable () -> Unit) {
    // In this scheme, surface and onSurface take the background pair rather than
    // MelveNorColors.surface. Material parts coloured from the theme therefore sit on the
    // background, while GameButton and the progress track use the surface constant directly.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = MelveNorColors.primary,
            onPrimary = MelveNorColors.onPrimary,
            secondary = MelveNorColors.secondary,
            background = MelveNorColors.background,
            onBackground = MelveNorColors.onBackground,
            surface = MelveNorColors.background,
            onSurface = MelveNorColors.onBackground,
            error = MelveNorColors.error,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MelveNorColors.background, content = content)
    }
}
