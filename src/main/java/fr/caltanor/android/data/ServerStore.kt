package fr.caltanor.android.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the trusted servers. Stored as a JSON ARRAY under one key. A legacy
 * single-server install (the flat keys from before multi-server) is migrated into
 * the array on first read.
 *
 * Each server record also carries an optional [Relay] (see [Relay]).
 */
class ServerStore(context: Context) {
    private val prefs = context.getSharedPreferences("caltanor.server", Context.MODE_PRIVATE)

    init { migrateSingleServer() }

    /** All saved servers, oldest first. */
    fun all(): List<SavedServer> {
        val raw = prefs.getString(KEY_SERVERS, null) ?: return emptyList()
        // Unparseable stored JSON reads as no servers rather than throwing.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SavedServer(
                name = o.optString("name", "PC"),
                hosts = o.optString("hosts").split(',').filter { it.isNotBlank() },
                fingerprint = o.optString("fingerprint"),
                deviceId = o.getString("deviceId"),
                deviceToken = o.optString("deviceToken"),
                relay = o.optJSONObject("relay")?.let {
                    Relay(it.getString("url"), it.getString("pcId"), it.getString("token"))
                },
            )
        }
    }

    /** The active server — the explicitly chosen one, else the first saved. */
    fun load(): SavedServer? {
        val list = all()
        val active = prefs.getString(KEY_ACTIVE, null)
        // An unset or stale active id falls back to the first server.
        return list.firstOrNull { it.deviceId == active } ?: list.firstOrNull()
    }

    /** Add a newly paired server (or refresh one with the same deviceId / fingerprint). */
    fun save(server: SavedServer) {
        // Matching on either deviceId or fingerprint lets re-pairing replace the old entry. The
        // refreshed server is appended last, so it moves to the end of the "oldest first" order.
        val list = all().filterNot { it.deviceId == server.deviceId || it.fingerprint == server.fingerprint }
        write(list + server)
        setActive(server.deviceId)
    }

    /** Switch the active server by its deviceId. */
    fun setActive(deviceId: String) {
        prefs.edit().putString(KEY_ACTIVE, deviceId).apply()
    }

    /** Forget one server; activates the first remaining one, if any. */
    fun remove(deviceId: String) {
        val list = all().filterNot { it.deviceId == deviceId }
        write(list)
        // The first remaining server becomes active even if another was removed. With none left,
        // the active key is cleared.
        list.firstOrNull()?.let { setActive(it.deviceId) } ?: prefs.edit().remove(KEY_ACTIVE).apply()
    }

    private fun write(servers: List<SavedServer>) {
        val arr = JSONArray()
        servers.forEach { s ->
            arr.put(
                JSONObject()
                    .put("name", s.name)
                    .put("hosts", s.hosts.joinToString(","))
                    .put("fingerprint", s.fingerprint)
                    .put("deviceId", s.deviceId)
                    .put("deviceToken", s.deviceToken)
                    .put(
                        "relay",
                        s.relay?.let { r ->
                            JSONObject()
                                .put("url", r.url)
                                .put("pcId", r.pcId)
                                .put("token", r.token)
                        },
                    ),
            )
        }
        prefs.edit().putString(KEY_SERVERS, arr.toString()).apply()
    }

    /** One-time: fold the old flat keys (single server) into the array. */
    private fun migrateSingleServer() {
        val deviceId = prefs.getString("deviceId", null) ?: return
        val legacy = SavedServer(
            name = prefs.getString("name", "PC")!!,
            hosts = prefs.getString("hosts", "")!!.split(',').filter { it.isNotBlank() },
            fingerprint = prefs.getString("fingerprint", "")!!,
            deviceId = deviceId,
            deviceToken = prefs.getString("deviceToken", "")!!,
        )
        // The flat keys are cleared before saving, so later inits find no "deviceId" and skip
        // migration.
        prefs.edit().remove("name").remove("hosts").remove("fingerprint")
            .remove("deviceId").remove("deviceToken").apply()
        // The migrated server becomes the active one.
        save(legacy)
    }

    private companion object {
        const val KEY_SERVERS = "servers"
        const val KEY_ACTIVE = "active"
    }
}
