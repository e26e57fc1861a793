package fr.caltanor.android.net

/** État de la connexion au PC, affiché par la ligne de statut. */
sealed interface ConnectionStatus {
    data object Disconnected : ConnectionStatus
    data object Connecting : ConnectionStatus
    data class Connected(val serverName: String) : ConnectionStatus
    data class Failed(val message: String) : ConnectionStatus
}
