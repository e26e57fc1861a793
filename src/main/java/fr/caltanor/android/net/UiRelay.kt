/*
 * Relays a workspace's UI requests to the PC through the client and keeps a per-workspace file
 * cache of successful GET answers. Non-GET requests go to the client only while connected. GET
 * requests try the client first when connected, store 200 answers, and fall back to the cache when
 * offline, when the call throws or when the status is 500 or above. Each cache entry is a pair of
 * files under ui-cache/<sanitised workspace id>, named by the SHA-256 of "GET " plus the path: one
 * holds the decoded body bytes and the other a JSON record of the path and content type. A 200
 * root answer whose bytes differ from the cached root wipes that workspace's folder before being
 * stored.
 */
package fr.caltanor.android.net

import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Relais de l'UI d'un poste avec cache fichier des reponses GET.
 *
 * Methodes non-GET jamais cachees, jamais une reponse mise en cache servie a leur place.
 */
class UiRelay(private val client: CaltanorClient, filesDir: File) {
    private val root = File(filesDir, "ui-cache")

    suspend fun fetch(workspaceId: String, request: JSONObject): JSONObject {
        // A missing or empty method counts as GET, and uppercasing sends "get" down the cached
        // route as well.
        val method = request.optString("method").ifEmpty { "GET" }.uppercase(Locale.ROOT)
        val path = request.optString("path")
        val online = client.status.value is ConnectionStatus.Connected

        if (method != "GET") {
            if (!online) return failure(OFFLINE)
            return try {
                // put writes the normalised method into the caller's own request object before it
                // is sent.
                client.uiFetch(workspaceId, request.put("method", method))
            } catch (e: Throwable) {
                failure("Le PC n'a pas r\u00e9pondu : ${e.message ?: "erreur"}")
            }
        }

        if (online) {
            // runCatching turns any client exception into null, so a failed GET falls through to
            // the cache just like an offline one.
            val answer = runCatching { client.uiFetch(workspaceId, request.put("method", method)) }.getOrNull()
            if (answer != null) {
                val status = answer.optInt("status")
                if (status == 200) {
                    // racine differente de celle en cache : le cache du poste est vide et la reponse marquee
                    if (path == ROOT && isNewRoot(workspaceId, answer)) {
                        clear(workspaceId)
                        answer.put("newVersion", true)
                    }
                    store(workspaceId, path, answer)
                }
                // A 404, for example, is returned without being stored, while a 502 is replaced by
                // the cached copy when one exists.
                if (status < 500) return answer
                // erreur serveur : on prefere la copie en cache si elle existe
                return cached(workspaceId, path) ?: answer
            }
        }
        // If nothing is cached, the caller gets a 504 with an empty body and an empty content
        // type.
        return cached(workspaceId, path) ?: JSONObject().put("status", 504).put("contentType", "").put("body", "")
    }

    /** Vrai si une racine est deja en cache et differe de la nouvelle reponse. */
    private suspend fun isNewRoot(workspaceId: String, answer: JSONObject): Boolean = withContext(Dispatchers.IO) {
        val body = File(entry(workspaceId, ROOT).path + ".body")
        // With no root body stored yet, this is false, so the first root fetch is never flagged
        // newVersion.
        body.isFile && !body.readBytes().contentEquals(Base64.decode(answer.optString("body"), Base64.DEFAULT))
    }

    private suspend fun clear(workspaceId: String): Boolean = withContext(Dispatchers.IO) {
        File(root, safeName(workspaceId)).deleteRecursively()
    }

    private fun failure(detail: String): JSONObject =
        JSONObject()
            .put("status", 503)
            .put("contentType", "application/json")
            .put("body", Base64.encodeToString(JSONObject().put("detail", detail).toString().toByteArray(), Base64.NO_WRAP))

    private fun entry(workspaceId: String, path: String): File {
        // Only the path field is hashed, so requests that differ in other fields share one entry.
        val digest = MessageDigest.getInstance("SHA-256").digest("GET $path".toByteArray())
        val hex = digest.joinToString("") { "%02x".format(it) }
        return File(File(root, safeName(workspaceId)), hex)
    }

    private suspend fun store(workspaceId: String, path: String, answer: JSONObject): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = File(entry(workspaceId, path).path + ".body")
            val meta = File(entry(workspaceId, path).path + ".json")
            body.parentFile?.mkdirs()
            val bytes = Base64.decode(answer.optString("body"), Base64.DEFAULT)
            // The body is written before the record, and cached() needs both files, so a store
            // that fails midway leaves a miss rather than a body with no record.
            writeAtomically(body, bytes)
            val record = JSONObject().put("path", path).put("contentType", answer.optString("contentType"))
            writeAtomically(meta, record.toString().toByteArray())
        }
    }

    private suspend fun cached(workspaceId: String, path: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching {
            val body = File(entry(workspaceId, path).path + ".body")
            val meta = File(entry(workspaceId, path).path + ".json")
            // A missing file or unreadable record JSON yields null, which fetch treats as a cache
            // miss.
            if (!body.isFile || !meta.isFile) return@runCatching null
            val metaJson = JSONObject(meta.readText())
            JSONObject()
                .put("status", 200)
                .put("contentType", metaJson.optString("contentType"))
                .put("body", Base64.encodeToString(body.readBytes(), Base64.NO_WRAP))
        }.getOrNull()
    }

    // ecriture atomique : un .tmp dans le meme dossier que la cible puis renameTo
    private fun writeAtomically(target: File, bytes: ByteArray) {
        // The temp file sits in the target's folder, so the rename stays inside one directory.
        val tmp = File.createTempFile(target.name, ".tmp", target.parentFile)
        try {
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(target)) error("rename")
        } finally {
            tmp.delete() // no-op si renameTo a reussi entre-temps
        }
    }

    // jamais l'id tel quel comme nom de dossier
    private fun safeName(id: String) = id.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private companion object {
        const val ROOT = "/"
        const val OFFLINE = "Hors ligne : action impossible sans connexion au PC"
    }
}
