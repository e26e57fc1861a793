/*
 * Implements UiHost for a single workspace so that a generated interface can act on it. Chat,
 * state, interrupt and fetch calls go to the client or the UI relay with this workspace's id.
 * Speech goes to the speaker, and listening is handed to a microphone check along with the stored
 * context and permission launcher.
 */
package fr.caltanor.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient
import fr.caltanor.android.net.UiRelay
import fr.caltanor.android.voice.Speaker
import fr.caltanor.android.voice.VoiceInput
import org.json.JSONObject

/** Invite envoyée comme un message ordinaire pour demander le point. */
private const val POINT_REQUEST = "Fais-moi le point : où en est le projet, ce qui est fait, ce qui est en cours, ce qui bloque, et ce que tu me proposes."

/**
 * Pont interface dynamique ↔ workspace : l'UI générée dialogue avec le workspace via le client
 * et le relais d'interface.
 */
class WorkspaceUiHost(
    private val client: CaltanorClient,
    private val workspace: Workspace,
    private val speaker: Speaker,
    private val voice: VoiceInput,
    private val error: MutableState<String?>,
    private val listening: MutableState<Boolean>,
    private val language: State<String>,
    private val context: Context,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val uiRelay: UiRelay,
) : UiHost {

    /**
     * Returns the workspace's interface state, as the client gives it, for the generated UI to
     * read.
     */
    override suspend fun state(): String = client.uiState(workspace.id)

    override suspend fun send(text: String) = client.send(workspace.id, text)

    /**
     * Sends the fixed prompt through the ordinary send path, unlike requestPoint, which calls
     * client.point.
     */
    override suspend fun point() = client.send(workspace.id, POINT_REQUEST)

    override suspend fun stop() = client.interrupt(workspace.id)

    override fun speak(text: String) = speaker.say(text)

    /**
     * Builds a new listening action on each call and passes it to ensureMicThen with the shared
     * error, listening and language states.
     */
    override fun listen() = ensureMicThen(voice, context, micPermission, error, startListeningAction(speaker, voice, error, listening, language))

    /**
     * Forwards the request to the relay and returns its JSON reply as is.
     */
    override suspend fun fetch(request: JSONObject): JSONObject = uiRelay.fetch(workspace.id, request)
}
