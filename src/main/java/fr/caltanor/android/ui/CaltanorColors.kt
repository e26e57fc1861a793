package fr.caltanor.android.ui

import androidx.compose.ui.graphics.Color

/**
 * These are ARGB literals with full alpha (the 0xFF prefix), so every colour is opaque.
 */
object CaltanorColors {
    val Background = Color(0xFFF8FAFC)
    val Panel = Color(0xFFFFFFFF)
    val Panel2 = Color(0xFFF1F5F9)
    val Border = Color(0xFFE2E8F0)
    val Text = Color(0xFF1E293B)
    val Muted = Color(0xFF64748B)
    val Accent = Color(0xFF7C3AED)
    val Accent2 = Color(0xFF2563EB)
    val UserBubble = Color(0xFFEDE9FE)
    val Ok = Color(0xFF059669)
    val Warn = Color(0xFFD97706)
    val Danger = Color(0xFFDC2626)
}
