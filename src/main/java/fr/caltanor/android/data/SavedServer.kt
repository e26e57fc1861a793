package fr.caltanor.android.data

// ── saved trusted servers ─────────────────────────────────────────────────
// Every paired server is remembered; one of them is the active one.

data class SavedServer(
    val name: String,
    val hosts: List<String>,
    val fingerprint: String,
    val deviceId: String,
    val deviceToken: String,
    val relay: Relay? = null,
)
