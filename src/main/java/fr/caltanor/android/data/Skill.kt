/*
 * Holds one skill record: five text fields and a suggested flag.
 */
package fr.caltanor.android.data

data class Skill(val id: String, val role: String, val department: String, val model: String, val avatar: String, val suggested: Boolean)
