package fr.caltanor.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Thème clair de l'app, bâti sur [CaltanorColors]. */
@Composable
fun CaltanorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = CaltanorColors.accent,
            onPrimary = Color.White,
            secondary = CaltanorColors.accent2,
            background = CaltanorColors.background,
            onBackground = CaltanorColors.text,
            surface = CaltanorColors.panel,
            onSurface = CaltanorColors.text,
            surfaceVariant = CaltanorColors.panel2,
            onSurfaceVariant = CaltanorColors.muted,
            outline = CaltanorColors.border,
            error = CaltanorColors.danger,
        ),
        content = content,
    )
}
