/*
 * Holds one report as three strings: date, title and content.
 */
package fr.caltanor.android.data

data class Report(val date: String, val title: String, val content: String)
