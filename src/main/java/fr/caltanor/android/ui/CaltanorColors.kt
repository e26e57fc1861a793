/*
 * Holds a fixed palette of Compose colors, all fully opaque, grouped as surfaces, borders, text
 * tones, accents and status colors.
 */
package fr.caltanor.android.ui

import androidx.compose.ui.graphics.Color

object CaltanorColors {
    val background = Color(0xFFF8FAFC)
    val panel = Color(0xFFFFFFFF)
    val panel2 = Color(0xFFF1F5F9)
    val border = Color(0xFFE2E8F0)
    val text = Color(0xFF1E293B)
    val muted = Color(0xFF64748B)
    val accent = Color(0xFF7C3AED)
    val accent2 = Color(0xFF2563EB)
    val userBubble = Color(0xFFEDE9FE)
    val ok = Color(0xFF059669)
    val warn = Color(0xFFD97706)
    val danger = Color(0xFFDC2626)
}
