package fr.caltanor.android.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.caltanor.android.data.Agent
import fr.caltanor.android.data.Approval
import fr.caltanor.android.data.ChatItem
import fr.caltanor.android.data.ChatReset
import fr.caltanor.android.data.Draft
import fr.caltanor.android.data.RateLimit
import fr.caltanor.android.data.Skill
import fr.caltanor.android.data.Workspace
import fr.caltanor.android.net.CaltanorClient
import fr.caltanor.android.net.ConnectionStatus
import fr.caltanor.android.net.UiRelay
import fr.caltanor.android.voice.BargeInDetector
import fr.caltanor.android.voice.Speaker
import fr.caltanor.android.voice.VoiceInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private enum class Tab(val label: String) { UI("Vue"), CHAT("Discussion"), POINT("Point"), TEAM("Équipe") }

/** Runs [block]; its error, or null on success, goes to [error]. */
private fun CoroutineScope.attempt(error: MutableState<String?>, block: suspend () -> Unit) = launch {
    error.value = runCatching { block() }.exceptionOrNull()?.let { it.message ?: "Erreur" }
}

/** Un atelier : sa vue générée s'il en a une, la discussion, le point et l'équipe. */
@Composable
fun WorkspaceScreen(
    workspace: Workspace,
    status: ConnectionStatus,
    items: List<ChatItem>,
    drafts: List<Draft>,
    limits: List<RateLimit>,
    client: CaltanorClient,
    speaker: Speaker,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val language = client.language.collectAsStateWithLifecycle()
    val approvals by client.approvals.collectAsStateWithLifecycle()
    val points by client.points.collectAsStateWithLifecycle()

    val error = remember { mutableStateOf<String?>(null) }
    val listening = remember { mutableStateOf(false) }
    val clearing = remember { mutableStateOf(false) }
    var voiceMode by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var pickingVoice by remember { mutableStateOf(false) }
    // The generated UI, until it fails for good; a new version from the PC tries again.
    var native by remember(workspace.id, workspace.uiVersion) { mutableStateOf(false) }
    val hasUi = (workspace.uiVersion != null || workspace.uiUrl != null) && !native
    var tab by rememberSaveable(workspace.id) { mutableStateOf(if (hasUi) Tab.UI else Tab.CHAT) }
    val shownTab = if (tab == Tab.UI && !hasUi) Tab.CHAT else tab

    // ---- Voix : dictée, lecture, mode vocal ----
    val voice = remember(workspace.id) {
        VoiceInput(
            context,
            onText = { text ->
                listening.value = false
                scope.attempt(error) { client.send(workspace.id, text) }
            },
            onError = { message -> listening.value = false; error.value = message },
        )
    }
    DisposableEffect(voice) { VoiceDisposable(voice) }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) voice.afterPermission?.invoke()
        else error.value = "Micro refusé : autorisez-le pour parler à l'atelier."
        voice.afterPermission = null
    }
    val listen = startListeningAction(speaker, voice, error, listening, language)
    DisposableEffect(owner, voice) {
        // Leaving the app silences the speaker and the microphone.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                speaker.stop()
                voice.stop()
                listening.value = false
            }
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
    val bargeIn = remember { BargeInDetector(context) { speaker.stop() } }
    DisposableEffect(voiceMode) {
        if (!voiceMode) return@DisposableEffect onDispose {}
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    DisposableEffect(voiceMode) {
        if (!voiceMode) return@DisposableEffect onDispose {}
        speaker.setCommunication(true)
        bargeIn.beginSession()
        BargeInDisposable(bargeIn, speaker)
    }
    val speaking by speaker.speaking
    // Barge-in listens only while the speaker talks.
    LaunchedEffect(voiceMode, speaking) { if (voiceMode && speaking) bargeIn.start() else bargeIn.stop() }

    // ---- Depuis la dernière visite ----
    val visits = remember { context.getSharedPreferences("caltanor.visits", Context.MODE_PRIVATE) }
    val lastSeen = remember(workspace.id) { visits.getLong(workspace.id, -1L).takeIf { it >= 0 } }
    var sinceDismissed by remember(workspace.id) { mutableStateOf(false) }
    val since = remember(items, lastSeen) { lastSeen?.let { sinceLastVisit(items, it) } }
    val latestId = rememberUpdatedState(items.lastOrNull()?.id)
    DisposableEffect(workspace.id) { LatestIdDisposable(latestId, visits, workspace) }

    var portraits by remember(workspace.id) { mutableStateOf(emptyMap<String, String>()) }
    LaunchedEffect(workspace.id, workspace.team) {
        runCatching { client.portraits(workspace.id) }.onSuccess { portraits = it }
    }
    val face: (String) -> AvatarFace = { id ->
        AvatarFace(portraits[id], workspace.team.find { it.id == id }?.avatar ?: "🤖")
    }
    // A reset is over once the PC's reset line arrives.
    LaunchedEffect(items.lastOrNull { it is ChatReset }?.id) { clearing.value = false }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = { TextButton(onClick = onBack) { Text("←") } },
                title = {
                    Column {
                        Text(workspace.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        StatusLine(status)
                    }
                },
                actions = {
                    if (shownTab == Tab.POINT) {
                        TextButton(onClick = { scope.attempt(error) { requestPoint(client, workspace) } }) { Text("Faire le point") }
                    }
                    TextButton(
                        onClick = { scope.attempt(error) { interruptWorkspace(client, workspace) } },
                        colors = ButtonDefaults.textButtonColors(contentColor = CaltanorColors.danger),
                    ) { Text("STOP", fontWeight = FontWeight.Bold) }
                    Box {
                        TextButton(onClick = { menu = true }) { Text("⋯") }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(text = { Text("Nouvelle discussion") }, onClick = {
                                menu = false
                                clearing.value = true
                                scope.launch { resetWorkspaceChat(client, workspace, error, clearing) }
                            })
                            DropdownMenuItem(
                                text = { Text(if (voiceMode) "Quitter le mode vocal" else "Mode vocal") },
                                onClick = { menu = false; voiceMode = !voiceMode },
                            )
                            DropdownMenuItem(text = { Text("Voix…") }, onClick = { menu = false; pickingVoice = true })
                            DropdownMenuItem(text = { Text("Renommer…") }, onClick = { menu = false; renaming = true })
                        }
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            val tabs = Tab.entries.filter { it != Tab.UI || hasUi }
            PrimaryTabRow(selectedTabIndex = tabs.indexOf(shownTab)) {
                tabs.forEach { t -> Tab(selected = t == shownTab, onClick = { tab = t }, text = { Text(t.label) }) }
            }
            error.value?.let {
                Text(
                    it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().clickable { error.value = null }.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
            Box(Modifier.weight(1f)) {
                when (shownTab) {
                    Tab.UI -> {
                        val uiRelay = remember { UiRelay(client, context.filesDir) }
                        val host = WorkspaceUiHost(
                            client, workspace, speaker, voice, error, listening, language, context, micPermission, uiRelay,
                        )
                        CustomUiView(workspace, client, host, PaddingValues(), onNative = { native = true })
                    }
                    Tab.CHAT -> ChatTab(
                        workspace, items, drafts, approvals.filter { it.workspaceId == workspace.id }, face, client,
                        error, listening.value, clearing.value,
                        onMic = { ensureMicThen(voice, context, micPermission, error, listen) },
                    )
                    Tab.POINT -> {
                        LaunchedEffect(workspace.id) { runCatching { requestPoint(client, workspace) } }
                        PointView(
                            workspace, points[workspace.id], portraits, since?.takeUnless { sinceDismissed },
                            PaddingValues(), onDismissSince = { sinceDismissed = true },
                        )
                    }
                    Tab.TEAM -> TeamTab(workspace, portraits, limits, client, error)
                }
            }
        }
    }

    if (renaming) {
        val name = remember { mutableStateOf(workspace.name) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = {
                TextButton(
                    onClick = { renaming = false; scope.attempt(error) { renameWorkspace(client, workspace, name) } },
                    enabled = name.value.isNotBlank(),
                ) { Text("Renommer") }
            },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("Annuler") } },
            title = { Text("Nom du workspace") },
            text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true, label = { Text("Nom") }) },
        )
    }

    if (pickingVoice) {
        val voices by speaker.voices
        AlertDialog(
            onDismissRequest = { pickingVoice = false },
            confirmButton = { TextButton(onClick = { pickingVoice = false }) { Text("Fermer") } },
            title = { Text("Voix") },
            text = {
                if (voices.isEmpty()) Text("Aucune voix installée pour cette langue.")
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(
                        count = voices.size,
                        key = VoicePickerKeyAt({ it.name }, voices),
                        contentType = VoicePickerTypeAt(VoicePickerNoType, voices),
                    ) { index -> VoicePickerVoiceRow(voices, speaker, speaker.voiceName)(this, index) }
                }
            },
        )
    }
}

@Composable
private fun ChatTab(
    workspace: Workspace,
    items: List<ChatItem>,
    drafts: List<Draft>,
    approvals: List<Approval>,
    face: (String) -> AvatarFace,
    client: CaltanorClient,
    error: MutableState<String?>,
    listening: Boolean,
    clearing: Boolean,
    onMic: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by rememberSaveable(workspace.id) { mutableStateOf("") }
    val files = remember(workspace.id) { mutableStateListOf<Attachment>() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.attempt(error) { uploadPicked(client, workspace, files, context, uri) }
    }
    val rows = remember(items) { chatRows(items) }
    val list = rememberLazyListState()
    LaunchedEffect(rows.size, drafts.size) {
        if (rows.size + drafts.size > 0) list.scrollToItem(rows.size + drafts.size - 1)
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        val third = (LocalConfiguration.current.screenHeightDp / 3).dp
        Column(Modifier.heightIn(max = third).verticalScroll(rememberScrollState())) {
            approvals.forEach { approval ->
                Column(
                    Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(CaltanorColors.warn.copy(alpha = 0.14f)).padding(12.dp),
                ) {
                    Text("${approval.agentName} demande votre accord", fontWeight = FontWeight.SemiBold)
                    Text(approval.summary, style = MaterialTheme.typography.bodySmall)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { scope.attempt(error) { respondToApproval(client, approval, false) } }) { Text("Refuser") }
                        Button(onClick = { scope.attempt(error) { respondToApproval(client, approval, true) } }) { Text("Autoriser") }
                    }
                }
            }
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(
                count = rows.size,
                key = DiscussionRowKeyAt({ it.key }, rows),
                contentType = DiscussionRowTypeAt(DiscussionRowNoType, rows),
            ) { index -> DiscussionRowContent(rows, face)(this, index) }
            items(
                count = drafts.size,
                key = DiscussionDraftKeyAt({ it.streamId }, drafts),
                contentType = DiscussionDraftTypeAt(DiscussionDraftNoType, drafts),
            ) { index -> DiscussionDraftContent(drafts, workspace, face)(this, index) }
        }
        if (clearing) SystemLine("Nouvelle discussion…")
        if (listening) SystemLine("🎤 J'écoute…")
        files.forEach { file ->
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("📎 ${file.name}", Modifier.weight(1f), color = CaltanorColors.accent2)
                TextButton(onClick = { files.remove(file) }) { Text("✕") }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { picker.launch("*/*") }) { Text("📎") }
            OutlinedTextField(
                value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Message") }, maxLines = 5,
            )
            TextButton(onClick = onMic) { Text("🎤") }
            Button(
                onClick = {
                    val paths = files.map { it.path }
                    scope.attempt(error) {
                        client.send(workspace.id, text.trim(), paths)
                        text = ""
                        files.clear()
                    }
                },
                enabled = text.isNotBlank() || files.isNotEmpty(),
            ) { Text("Envoyer") }
        }
    }
}

@Composable
private fun TeamTab(
    workspace: Workspace,
    portraits: Map<String, String>,
    limits: List<RateLimit>,
    client: CaltanorClient,
    error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val catalog = remember { mutableStateOf<List<Skill>?>(null) }
    val editing = remember { mutableStateOf<Agent?>(null) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (limits.isNotEmpty()) item(key = "quotas") { QuotaBars(limits) }
        items(workspace.team, key = { it.id }) { agent ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface)
                    .clickable { editing.value = agent }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Portrait(portraits[agent.id], agent.avatar)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(agent.name, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${agent.role} · ${agent.model}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                    workspace.usage[agent.id]?.let { usage ->
                        Text(
                            "${tokens(usage.readTokens)} lus · ${tokens(usage.outputTokens)} écrits · ${usage.turns} tours",
                            color = CaltanorColors.accent, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        item(key = "hire") {
            OutlinedButton(onClick = { scope.attempt(error) { loadCatalog({ loadSkills(client, workspace) }, catalog) } }) {
                Text("Engager un agent…")
            }
        }
    }

    catalog.value?.let { skills ->
        AlertDialog(
            onDismissRequest = { catalog.value = null },
            confirmButton = { TextButton(onClick = { catalog.value = null }) { Text("Fermer") } },
            title = { Text("Engager") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(skills.sortedByDescending { it.suggested }, key = { it.id }) { skill ->
                        TextButton(onClick = { scope.attempt(error) { hire({ hireSkill(client, workspace, it) }, skill, catalog) } }) {
                            Text((if (skill.suggested) "★ " else "") + "${skill.avatar} ${skill.role} · ${skill.department}")
                        }
                    }
                }
            },
        )
    }

    editing.value?.let { agent ->
        var name by remember(agent.id) { mutableStateOf(agent.name) }
        var role by remember(agent.id) { mutableStateOf(agent.role) }
        var model by remember(agent.id) { mutableStateOf(agent.model) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.attempt(error) {
                            saveAgent({ a, n, r, m -> updateAgent(client, workspace, a, n, r, m) }, agent, name.trim(), role.trim(), model.trim(), editing)
                        }
                    },
                    enabled = name.isNotBlank(),
                ) { Text("Enregistrer") }
            },
            dismissButton = {
                Row {
                    TextButton(
                        onClick = { scope.attempt(error) { removeAgent({ removeAgent(client, workspace, it) }, agent, editing) } },
                        colors = ButtonDefaults.textButtonColors(contentColor = CaltanorColors.danger),
                    ) { Text("Retirer") }
                    TextButton(onClick = { editing.value = null }) { Text("Annuler") }
                }
            },
            title = { Text(agent.name) },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Nom") })
                    OutlinedTextField(role, { role = it }, singleLine = true, label = { Text("Rôle") })
                    OutlinedTextField(model, { model = it }, singleLine = true, label = { Text("Modèle") })
                }
            },
        )
    }
}

/** 12 345 → « 12 k ». */
private fun tokens(count: Long) = if (count >= 1000) "${count / 1000} k" else "$count"
