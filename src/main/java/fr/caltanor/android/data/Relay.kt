package fr.caltanor.android.data

/** Coordonnées du relais embarquées dans l'URI de pairing. */
data class Relay(
    val url: String,      // URL HTTP(S) du relais, sans « / » final
    val pcId: String,
    val token: String,    // jeton d'appairage relais
) {
    /** URL WebSocket dérivée de [url] (https → wss, http → ws) suivie de « /v2 ». */
    val socketUrl: String
        get() = url.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/v2"
}
