/*
 * A themed square Material button for the game screens. Callers choose its label, its size in dp
 * and whether it is the active one; the active flag changes only the colours, never the size or
 * the shape.
 */
package com.melvenor.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvenor.ui.theme.MelveNorColors

/**
 * A square game button; the active one is filled with the primary colour, the others with the
 * surface colour.
 */
@Composable
fun GameButton(
    onClick: () -> Unit,
    text: String = "Жми!",
    modifier: Modifier = Modifier,
    size: Int = 140,
    isActive: Boolean = true,
) {
    // Both colours switch together so the label keeps its contrast: onPrimary on primary when
    // active, onSurface on surface otherwise. The 4 dp content padding leaves the label most of
    // the square.
    Button(
        onClick = onClick,
        modifier = modifier.size(size.dp),
        shape = RoundedCornerShape(16.dp),
        contentPadding = PaddingValues(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isActive) MelveNorColors.primary else MelveNorColors.surface,
            contentColor = if (isActive) MelveNorColors.onPrimary else MelveNorColors.onSurface,
        ),
    ) {
        Text(text, style = MaterialTheme.typography.titleLarge)
    }
}
