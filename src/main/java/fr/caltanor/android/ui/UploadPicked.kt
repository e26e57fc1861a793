package fr.caltanor.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked file on the IO dispatcher, uploads it to the workspace and adds the resulting
 * attachment to [files].
 */
internal suspend fun uploadPicked(client: CaltanorClient, ws: Workspace, files: SnapshotStateList<Attachment>, context: Context, uri: Uri) {
    // Blocking file reads run on the IO dispatcher; the upload runs in the caller's context.
    val (name, bytes) = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
    // Added only after the upload returns. A failed read or upload leaves files unchanged.
    files += Attachment(name, client.upload(ws.id, name, bytes))
}
