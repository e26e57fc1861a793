package fr.caltanor.android.data

/** Un compte du PC, auquel appartiennent des ateliers. */
data class Account(val id: String, val name: String)
