package fr.caltanor.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.caltanor.android.data.PairingInfo
import fr.caltanor.android.net.ConnectionStatus
import fr.caltanor.android.net.CaltanorClient
import fr.caltanor.android.net.UpdateInfo
import fr.caltanor.android.net.Updates
import fr.caltanor.android.voice.Speaker
import kotlinx.coroutines.launch

/** Root: une connexion persistante vers le PC ; les "étages" par-dessus. */
@Composable
fun CaltanorRoot(
  client: CaltanorClient,
  speaker: Speaker,
  updates: Updates,
  onPair: (PairingInfo) -> Unit,
) {
  val server by client.server.collectAsStateWithLifecycle()
  val status by client.status.collectAsStateWithLifecycle()
  val accounts by client.accounts.collectAsStateWithLifecycle()
  val workspaces by client.workspaces.collectAsStateWithLifecycle()
  val items by client.items.collectAsStateWithLifecycle()
  val drafts by client.drafts.collectAsStateWithLifecycle()
  val limits by client.limits.collectAsStateWithLifecycle()
  val serverVersion by client.serverVersion.collectAsStateWithLifecycle()
  val servers by client.servers.collectAsStateWithLifecycle()
  // Mode « ajouter un PC » (depuis la liste) : affiche le scan sans oublier le PC courant.
  var addingPc by rememberSaveable { mutableStateOf(false) }
  val scope = rememberCoroutineScope()

  // rememberSaveable : bascule par-dessus le serveur (rotation / retour dehors).
  var pendingWorkspaceId by rememberSaveable { mutableStateOf<String?>(null) }
  // Copy of the delegated state into a local val so the null check below can smart-cast it.
  val pc = server

  // Arrivée d'un vrai appairement (1er ou nouveau PC) → sortir du scan. L'id vu est sauvé : une
  // rotation ne compte pas comme un nouveau PC.
  var seenDeviceId by rememberSaveable { mutableStateOf(pc?.deviceId) }
  LaunchedEffect(pc?.deviceId) { if (pc?.deviceId != seenDeviceId) { seenDeviceId = pc?.deviceId; addingPc = false } }

  // Demande silencieuse de la dernière version au relais, à chaque changement de relais.
  // Pas de relais appairé → info absente. Échec silencieux.
  var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
  var updateError by remember { mutableStateOf<String?>(null) }
  // Keyed on the relay URL only: a renamed PC on the same relay does not query again. A failed
  // check leaves null, the same as no relay.
  LaunchedEffect(pc?.relay?.url) {
    val relay = server?.relay
    if (relay == null) updateInfo = null
    else updateInfo = runCatching { updates.check(relay) }.getOrNull()
  }
  if (pc == null || addingPc) {
    PairingScreen(
      // Pendant le dialogue d'ajout, pas de spinner de connexion : l'utilisateur scanne.
      connecting = !addingPc && status is ConnectionStatus.Connecting,
      error = if (addingPc) null else (status as? ConnectionStatus.Failed)?.message,
      onPair = onPair,
      // Ajout depuis la liste : on peut annuler et revenir à la liste du PC courant.
      onCancel = if (pc != null) ({ addingPc = false }) else null,
    )
    return
  }

  // Opened only while the saved id matches a current workspace. If it disappears, the list shows
  // again, but the id is kept and reopens it if it comes back.
  val openWorkspace = workspaces.find { it.id == pendingWorkspaceId }
  // N'énoncer à voix haute que le workspace réellement affiché : écran du serveur vu
  // → silence.
  DisposableEffect(openWorkspace?.id) {
    // When the key changes, the previous onDispose runs before this, so the speaker never keeps a
    // stale id. Leaving for the pairing screen also clears it.
    speaker.workspaceId = openWorkspace?.id
    onDispose { speaker.workspaceId = null }
  }
  if (openWorkspace == null) {
    WorkspacesScreen(
      serverName = pc.name,
      status = status,
      accounts = accounts,
      workspaces = workspaces,
      items = items,
      limits = limits,
      onOpen = { pendingWorkspaceId = it },
      onRetry = client::onForeground,
      onForget = { client.forget() },
      serverVersion = serverVersion,
      servers = servers,
      activeServerId = pc.deviceId,
      onSwitchServer = { pendingWorkspaceId = null; client.switchTo(it) },
      onAddServer = { addingPc = true },
      onRenameServer = { name -> scope.launch { runCatching { client.renamePc(name) } } },
      onRenameWorkspace = { id, name -> scope.launch { runCatching { client.renameWorkspace(id, name) } } },
      update = updateInfo,
      updateError = updateError,
      onInstallUpdate = { u ->
        scope.launch {
          // A successful install resets the error to null. Each attempt replaces the previous
          // message.
          updateError = runCatching { updates.install(u) }.exceptionOrNull()?.message
        }
      },
    )
  } else {
    // Geste retour Android : intercepté, remonte à la liste au lieu de quitter l'app.
    BackHandler { pendingWorkspaceId = null }
    WorkspaceScreen(
      workspace = openWorkspace,
      status = status,
      items = items.filter { it.workspaceId == openWorkspace.id },
      drafts = drafts.values.filter { it.workspaceId == openWorkspace.id },
      limits = limits[openWorkspace.accountId] ?: emptyList(),
      client = client,
      speaker = speaker,
      onBack = { pendingWorkspaceId = null },
    )
  }
}
