/*
 * Draws level progress as a linear bar 12 dp tall, filled with progressBarFill over a track in the
 * surface colour.
 */
package com.melvenor.ui.components

import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvenor.ui.theme.MelveNorColors

/** progress runs from 0 to 1. */
@Composable
fun GameProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // The value is passed as a lambda, so the bar reads it when it draws.
    LinearProgressIndicator(
        progress = { progress },
        modifier = modifier.height(12.dp),
        color = MelveNorColors.progressBarFill,
        trackColor = MelveNorColors.surface,
    )
}
