/*
 * Pairs summary text with the Long value kept in at.
 */
package fr.caltanor.android.data

data class Summary(val text: String, val at: Long)
