package fr.caltanor.android.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException

/** Un fichier joint au prochain message : son nom et son chemin une fois déposé sur le PC. */
data class Attachment(val name: String, val path: String)

/** Le nom affiché et le contenu d'un fichier choisi dans le sélecteur du système. */
fun readFile(context: Context, uri: Uri): Pair<String, ByteArray> {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "fichier"
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IOException("Fichier illisible : $name")
    return name to bytes
}
