package fr.caltanor.android

import android.app.Application
import fr.caltanor.android.data.ServerStore
import fr.caltanor.android.net.CaltanorClient
import fr.caltanor.android.net.Updates
import fr.caltanor.android.voice.Speaker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-wide singletons: the client, the speaker and the update checker.
 */
class CaltanorApplication : Application() {
    lateinit var client: CaltanorClient
        private set
    lateinit var speaker: Speaker
        private set
    lateinit var updates: Updates
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        client = CaltanorClient(ServerStore(this), scope)
        speaker = Speaker(this)
        updates = Updates(this)

        // Keep the speaker's language in step with the client.
        scope.launch(Dispatchers.Main) {
            client.language.collect(speaker::setLanguage)
        }
        // Route spoken output from the client to the speaker.
        scope.launch(Dispatchers.Main) {
            client.spoken.collect { item ->
                when (item) {
                    is CaltanorClient.Spoken.Chunk -> speaker.onChunk(item.workspaceId, item.streamId, item.text)
                    is CaltanorClient.Spoken.Final -> speaker.onFinal(item.message)
                }
            }
        }
    }
}
