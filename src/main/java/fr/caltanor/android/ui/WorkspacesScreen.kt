/*
 * Renders the home screen for the selected server: a top bar with server switching, renaming,
 * connection status, reconnect, forget and version info, then a list of workspaces. All data comes
 * in as parameters and every user action leaves through a callback, so the screen itself keeps
 * only local UI state for which menu or dialog is open. Chat items are reduced to one message per
 * workspace, which feeds the subtitle of each WorkspaceCard, and StatusLine shows the connection
 * state under the server name. The two rename dialogs are drawn after the Scaffold, only while
 * their state is set.
 */
package fr.caltanor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.caltanor.android.BuildConfig
import fr.caltanor.android.data.Account
import fr.caltanor.android.data.ChatItem
import fr.caltanor.android.data.ChatMessage
import fr.caltanor.android.data.RateLimit
import fr.caltanor.android.data.SavedServer
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.ConnectionStatus
import fr.caltanor.android.net.UpdateInfo

/** Overview of every workspace. */
@Composable
fun WorkspacesScreen(
    serverName: String,
    status: ConnectionStatus,
    accounts: List<Account>,
    workspaces: List<Workspace>,
    items: List<ChatItem>,
    limits: Map<String, List<RateLimit>>,
    onOpen: (String) -> Unit,
    onRetry: () -> Unit,
    onForget: () -> Unit,
    serverVersion: String? = null,
    servers: List<SavedServer> = emptyList(),
    activeServerId: String? = null,
    onSwitchServer: (String) -> Unit = {},
    onAddServer: () -> Unit = {},
    onRenameServer: (String) -> Unit = {},
    onRenameWorkspace: (String, String) -> Unit = { _, _ -> },
    update: UpdateInfo? = null,
    updateError: String? = null,
    onInstallUpdate: (UpdateInfo) -> Unit = {},
) {
    // Keeps only ChatMessage items and groups them by workspace, keeping the last one in list
    // order for each group. groupBy preserves order, so for [m1(ws A), m2(ws B), m3(ws A)] the map
    // is {A: m3, B: m2}. It is recomputed only when items changes.
    val lastMessages = remember(items) {
        items.filterIsInstance<ChatMessage>().groupBy { it.workspaceId }
            .mapValues { it.value.last() }
    }
    // Local UI state that survives recomposition: the overflow menu, the server menu, the server
    // rename dialog, and the workspace being renamed. A null workspace means that dialog is
    // closed.
    var actionsMenu by remember { mutableStateOf(false) }
    var serverMenu by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var workspaceRenaming by remember { mutableStateOf<Workspace?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Box {
                        // The whole title, name and status line together, opens the server menu;
                        // the ▾ hints that it is tappable.
                        Column(Modifier.clickable { serverMenu = true }) {
                            Text("$serverName ▾", fontWeight = FontWeight.Bold)
                            StatusLine(status)
                        }
                        // Shows every saved server, with a check mark on the one whose deviceId
                        // equals activeServerId. Each item closes the menu before invoking its
                        // callback, so the menu never stays open over the next screen.
                        DropdownMenu(expanded = serverMenu, onDismissRequest = { serverMenu = false }) {
                            servers.forEach { server ->
                                DropdownMenuItem(
                                    text = {
                                        val mark = if (server.deviceId == activeServerId) "✓ " else "   "
                                        Text(mark + server.name)
                                    },
                                    onClick = { serverMenu = false; onSwitchServer(server.deviceId) },
                                )
                            }
                            // Closes the menu and flips the flag that shows the server rename
                            // dialog further down.
                            DropdownMenuItem(text = { Text("Renommer…") }, onClick = { serverMenu = false; renaming = true })
                            DropdownMenuItem(text = { Text("Ajouter un serveur…") }, onClick = { serverMenu = false; onAddServer() })
                        }
                    }
                },
                actions = {
                    if (status is ConnectionStatus.Failed || status is ConnectionStatus.Disconnected) {
                        // Reconnect is offered only in the Failed and Disconnected states, never
                        // while Connecting or Connected.
                        TextButton(onClick = onRetry) { Text("Reconnecter") }
                    }
                    val appVersion = "Caltanor ${BuildConfig.VERSION_NAME}"
                    // Single overflow: the app version is informational, not an action.
                    Box {
                        TextButton(onClick = { actionsMenu = true }) { Text("⋯") }
                        DropdownMenu(expanded = actionsMenu, onDismissRequest = { actionsMenu = false }) {
                            DropdownMenuItem(
                                text = { Text("Oublier le PC") },
                                onClick = { actionsMenu = false; onForget() },
                            )
                            // This disabled item with a no-op click only displays the app version.
                            // The server version is appended only when it is known, which gives
                            // "Caltanor <app> · PC <server>".
                            DropdownMenuItem(
                                enabled = false,
                                onClick = {},
                                text = {
                                    Text(
                                        buildString {
                                            append(appVersion)
                                            if (serverVersion != null) append(" · PC $serverVersion")
                                        },
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        if (workspaces.isEmpty()) {
            // With no workspaces, the update banner and quota bars are not shown either, since
            // they live only in the list branch. Any state other than Connected, including Failed,
            // shows the connecting message.
            Box(Modifier.fillMaxSize().padding(padding).padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    if (status is ConnectionStatus.Connected) "Aucun workspace. Ajoutez un dossier depuis le PC."
                    else "Connexion au PC…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Update banner, shown when an update is offered.
                if (update != null) {
                    // The fixed key keeps the banner's identity stable as workspaces are added or
                    // removed below it.
                    item(key = "update") {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(CaltanorColors.accent2.copy(alpha = 0.14f))
                                .padding(14.dp),
                        ) {
                            Text(
                                "Caltanor ${update.versionName} est disponible",
                                fontWeight = FontWeight.SemiBold,
                            )
                            // A non-null updateError replaces the explanatory text and switches it
                            // to the error color.
                            Text(
                                updateError
                                    ?: "Téléchargée depuis votre serveur, puis installée par Android (autorisez l'installation si demandé).",
                                color = if (updateError != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                            // The button stays enabled after an error, so tapping it again retries
                            // with the same UpdateInfo shown in the banner.
                            Button(
                                onClick = { onInstallUpdate(update) },
                                modifier = Modifier.padding(top = 8.dp),
                            ) { Text("Mettre à jour") }
                        }
                    }
                }
                // Takes the limits of the first account, in account order, that has a non-empty
                // entry, or an empty list if none does. For example, accounts [a, b] with limits
                // {a: [], b: [x]} gives [x], and the quota row is then shown.
                val bars = accounts.firstNotNullOfOrNull { limits[it.id]?.takeIf { l -> l.isNotEmpty() } }.orEmpty()
                if (bars.isNotEmpty()) {
                    item(key = "quotas") {
                        Column(Modifier.padding(horizontal = 4.dp, vertical = 4.dp)) { QuotaBars(bars) }
                    }
                }
                // Workspace ids serve as lazy list keys, so they must be unique; Compose rejects
                // duplicate keys. Unavailable workspaces can be neither opened nor long-pressed,
                // because the card disables its click handler and onClick checks availability
                // again.
                items(workspaces, key = { it.id }) { workspace ->
                    WorkspaceCard(
                        workspace = workspace,
                        last = lastMessages[workspace.id],
                        onClick = { if (workspace.available) onOpen(workspace.id) },
                        onLongClick = { workspaceRenaming = workspace },
                    )
                }
            }
        }
    }

    // remember is keyed on the workspace id, so the field starts from the current name of
    // whichever workspace was long-pressed. Confirming clears the state first, then sends the
    // trimmed name, so "  Docs " is sent as "Docs". A blank name disables the confirm button.
    workspaceRenaming?.let { workspace ->
        var renameText by remember(workspace.id) { mutableStateOf(workspace.name) }
        AlertDialog(
            onDismissRequest = { workspaceRenaming = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        workspaceRenaming = null
                        onRenameWorkspace(workspace.id, renameText.trim())
                    },
                    enabled = renameText.isNotBlank(),
                ) { Text("Renommer") }
            },
            dismissButton = { TextButton(onClick = { workspaceRenaming = null }) { Text("Annuler") } },
            title = { Text("Nom du workspace") },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    singleLine = true,
                    label = { Text("Nom") },
                )
            },
        )
    }

    // The remembered text lives inside this if block and is dropped when the dialog closes, so
    // each opening starts again from the current serverName. Confirming sends the trimmed name.
    if (renaming) {
        var newName by remember { mutableStateOf(serverName) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = {
                TextButton(
                    onClick = { renaming = false; onRenameServer(newName.trim()) },
                    enabled = newName.isNotBlank(),
                ) { Text("Renommer") }
            },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("Annuler") } },
            title = { Text("Renommer le serveur") },
            text = {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    singleLine = true,
                    label = { Text("Nom") },
                )
            },
        )
    }
}

/**
 * Draws one workspace row: an avatar, the name, and a one-line subtitle chosen from the workspace
 * state. Tap and long-press go through combinedClickable, which is disabled entirely when the
 * workspace is unavailable.
 */
@Composable
internal fun WorkspaceCard(
    workspace: Workspace,
    last: ChatMessage?,
    onLongClick: () -> Unit,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)
            .combinedClickable(enabled = workspace.available, onLongClick = onLongClick, onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the chef's avatar when there is a chef, and the folder emoji otherwise.
        Text(workspace.chef?.avatar ?: "📁", fontSize = 26.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(workspace.name, fontWeight = FontWeight.SemiBold)
            // Picks the subtitle by first match: a missing folder, then an agent at work, then the
            // last message, then a team summary. A workspace with working agents and a last
            // message shows "<first working agent> travaille…", and the message is hidden until no
            // agent is working.
            val subtitle = when {
                !workspace.available -> "Dossier introuvable sur le PC"
                workspace.working.isNotEmpty() ->
                    "${workspace.working.first().name} travaille…"
                // Shown as "author : text" and cut to a single ellipsized line, so long or
                // multi-line messages never grow the card.
                last != null -> "${last.authorName} : ${last.text}"
                else -> "${workspace.team.size} agents · ${workspace.chef?.name ?: "sans chef"}"
            }
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Maps the connection state to a colored dot and a label. The Failed state shows its own message,
 * which is also ellipsized to one line.
 */
@Composable
fun StatusLine(status: ConnectionStatus) {
    // The when has no else branch, so any new ConnectionStatus case must be handled here.
    // Connected and Failed are matched by type, while Connecting and Disconnected are matched by
    // equality.
    val (dot, text) = when (status) {
        is ConnectionStatus.Connected -> CaltanorColors.ok to "Connecté"
        ConnectionStatus.Connecting -> CaltanorColors.warn to "Connexion…"
        ConnectionStatus.Disconnected -> CaltanorColors.muted to "Déconnecté"
        is ConnectionStatus.Failed -> CaltanorColors.danger to status.message
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An 8 dp circle filled with the color of the current state, placed to the left of the
        // label.
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        Spacer(Modifier.width(6.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
