package fr.caltanor.android.data

import android.net.Uri

/**
 * Informations de pairing encodées dans une URI :
 *   caltanor://pair?name=<nom>&hosts=<hôte1>,<hôte2>,…&fp=<empreinte certificat>&token=<jeton>
 *   [&relay=<url>&pc=<id du PC>&rt=<jeton relais>]
 */
data class PairingInfo(
    val serverName: String,
    val hosts: List<String>,
    val fingerprint: String,
    val token: String,
    /** Coordonnées du relais s'il est configuré. */
    val relay: Relay? = null,
) {
    companion object {
        fun parse(raw: String): PairingInfo? {
            // Any exception thrown while parsing gives null.
            val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
            if (uri.scheme != "caltanor" || uri.host != "pair") return null
            // Blank entries are dropped, so "a,,b," gives [a, b].
            val hosts = uri.getQueryParameter("hosts")
                ?.split(',')?.filter { it.isNotBlank() }
                ?: emptyList()
            val fp = uri.getQueryParameter("fp") ?: return null
            val token = uri.getQueryParameter("token") ?: return null
            if (hosts.isEmpty()) return null
            // A missing pc or rt drops only the relay, not the pairing.
            val relay = uri.getQueryParameter("relay")?.takeIf { it.isNotBlank() }?.let { url ->
                val pcId = uri.getQueryParameter("pc") ?: return@let null
                val relayToken = uri.getQueryParameter("rt") ?: return@let null
                // Trailing slashes are removed so that socketUrl appends "/v2" cleanly.
                Relay(url.trimEnd('/'), pcId, relayToken)
            }
            return PairingInfo(
                serverName = uri.getQueryParameter("name") ?: "PC",
                hosts = hosts,
                fingerprint = fp,
                token = token,
                relay = relay,
            )
        }
    }
}
