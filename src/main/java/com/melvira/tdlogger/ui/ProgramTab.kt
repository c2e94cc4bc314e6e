/*
 * Composes the Basic program editor over the documents held in ProgramTabMemory. Tabs select, add
 * and close documents, and the active document's text state is mirrored into a TextFieldValue for
 * the editor. The catalog and palette are reloaded whenever the model changes. Chips start lint,
 * local save, open, read-from-device and compile-save-send through top-level functions. These
 * functions share pending states with the dialogs at the end of ProgramTab: pendingWrite and
 * pendingSend for the file-creation launcher, askingSave, nameEditing and importing for the
 * dialogs. Every write to the collector goes through SendNameDialog, whose confirmation calls
 * sendProgram with the chosen file name.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.dlbasic.DlbasicEngine
import com.melvira.tdlogger.core.program.BasicTemplates
import com.melvira.tdlogger.core.protocol.ProgramCodec
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Warn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 编辑框为空时的提示。 */
internal val programEditorPlaceholder: @Composable () -> Unit = { Text("在此输入 Basic 程序，或从「指令」插入", color = MutedInk) }

/**
 * 程序页：多文档标签、按型号模板新建、语法高亮、指令板、参数帮助、检查（lint）、
 * 保存/打开本地文件、读取采集器当前程序、编译保存并发送。
 */
@Composable
fun ProgramTab(
    container: AppContainer,
    memory: ProgramTabMemory,
    modifier: Modifier = Modifier,
    onFullscreenChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by container.session.state.collectAsState()
    val sessionBusy by container.session.busy.collectAsState()
    val restartIn = rememberRestartWait(container)
    // Only the CONNECTED state counts; any other transport state leaves device features off.
    val connected = state == TransportState.CONNECTED
    val message = memory.message
    val messageOk = memory.messageOk
    val docs = memory.docs.value
    val activeIndex = memory.activeIndex.intValue
    val doc = memory.active
    val text = doc.textState
    // Keyed on the active document, so switching tabs builds a new field from that document's text
    // with the cursor at position 0.
    val field = remember(doc) { mutableStateOf(TextFieldValue(doc.text)) }
    // 文本被别处改动（读取、还原）时同步编辑框。
    LaunchedEffect(text.value) {
        // Only a change made from outside the field, where the two texts differ, replaces the
        // field, and it puts the cursor at the end. For example, reading a 120-character program
        // leaves the cursor at 120. Edits typed in the field already match and keep their cursor.
        if (field.value.text != text.value) field.value = TextFieldValue(text.value, TextRange(text.value.length))
    }

    val zen = remember(calculation = ZenStateFactory)
    // The caller is told the fullscreen state on first composition and after every change of zen.
    LaunchedEffect(zen.value) { onFullscreenChange(zen.value) }
    val paletteOpen = remember(calculation = CmdPanelOpenFactory)
    val pinMode = remember(calculation = ProgramTabPinModeInit)
    // pinMode 2 is treated as docked; PalettePanel uses the same value to choose between its
    // undock button and its dock and close buttons.
    val docked = pinMode.value == 2
    val moreOpen = remember { mutableStateOf(false) }
    // The model picked by hand defaults to DL800 and applies whenever no connected device supplies
    // one.
    val pickedModel = remember { mutableStateOf("DL800") }
    // While connected, a non-blank model from the active device overrides the picked one. A null
    // device or blank model falls back to pickedModel.
    val model = if (connected) container.activeDevice?.model?.takeIf { it.isNotBlank() } ?: pickedModel.value else pickedModel.value
    val catalog = remember { mutableStateOf<List<DlbasicEngine.CatalogItem>>(emptyList()) }
    val palette = remember { mutableStateOf<List<DlbasicEngine.PaletteGroup>>(emptyList()) }
    // Keyed on model, so the catalog and palette are fetched again only when the effective model
    // changes, including a change caused by connecting or disconnecting.
    LaunchedEffect(model) {
        catalog.value = DlbasicEngine.catalog(context, model)
        palette.value = DlbasicEngine.palette(context, model)
    }
    val lastInsert = remember { mutableStateOf("") }
    val callSite = remember { mutableStateOf<DlbasicEngine.CallSite?>(null) }
    val paramArgs = remember { mutableStateOf<List<String>>(emptyList()) }
    val paramOpen = remember { mutableStateOf(false) }
    val diagnostics = remember { mutableStateOf<List<DlbasicEngine.Diagnostic>>(emptyList()) }
    val showDiagnostics = remember { mutableStateOf(false) }
    val closingIndex = remember { mutableStateOf<Int?>(null) }
    val pendingRevert = remember { mutableStateOf(false) }
    val pendingWrite = remember { mutableStateOf<Pair<ProgramDoc, String>?>(null) }
    val pendingSend = remember { mutableStateOf(false) }
    val fileName = remember { mutableStateOf("") }
    val nameDraft = remember { mutableStateOf("") }
    val nameEditing = remember { mutableStateOf(false) }
    val askingSave = remember { mutableStateOf(false) }
    val reading = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val rate = remember { mutableStateOf<Int?>(null) }
    val importing = remember { mutableStateOf<ImportCandidate?>(null) }
    // Covers both the session and this tab's own read, so opening files and sending stay disabled
    // during either.
    val busy = sessionBusy || reading.value

    // 另存：选好文件后写入，需要时接着问发送的文件名。
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val (owner, payload) = pendingWrite.value ?: return@rememberLauncherForActivityResult
        pendingWrite.value = null
        val wantSend = pendingSend.value
        pendingSend.value = false
        // wantSend and a callback that asks for the device name of the document that started the
        // save are passed to exportProgram.
        if (uri != null) scope.launch {
            exportProgram(context, uri, payload, owner, wantSend, messageOk, message) { askSendName(owner, nameDraft, nameEditing) }
        }
    }
    // 打开本地文件：读出文本，先起名再写入采集器。
    val opener = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The whole file is decoded as UTF-8. A null stream hits the !! and raises inside
        // runCatching, so it is reported through onFailure.
        runCatching { context.contentResolver.openInputStream(uri)!!.use { String(it.readBytes(), Charsets.UTF_8) } }
            .onSuccess { body ->
                val source = context.displayNameOf(uri) ?: "所选文件"
                // CRLF line endings become LF. Setting importing opens the import name dialog
                // below, and the name draft is prefilled with the display name.
                importing.value = ImportCandidate(source, body.replace("\r\n", "\n"), source)
                nameDraft.value = source
                // The title drops the last extension, so "prog.bas" becomes "prog"; a name without
                // a dot, such as "README", stays whole.
                val added = ProgramDoc(source.substringBeforeLast('.', source)).apply {
                    // Storing uri and location lets a later plain save write back to this file
                    // instead of asking for a location, because saveLocal checks doc.uri.
                    this.text = body.replace("\r\n", "\n"); savedText = this.text; this.uri = uri.toString(); location = uri.locationOf()
                }
                // The opened file is appended as a new document and made active, so the import
                // dialog's memory.active refers to it.
                memory.docs.value = memory.docs.value + added
                memory.activeIndex.intValue = memory.docs.value.lastIndex
            }
            .onFailure { report(message, messageOk, "打开失败：${errorText(it)}", false) }
    }

    Column(modifier.padding(horizontal = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Item keys come from each ProgramDoc's identity hash rather than its position in
                // the list.
                items(
                    docs.size,
                    DocTabKeyFn({ _, d -> System.identityHashCode(d) }, docs),
                    DocTabTypeFn(docs),
                    DocTabItem(docs, activeIndex, TabSelectAction(activeIndex, memory, message), CloseTabAction(memory, closingIndex, message)),
                )
                // The trailing item builds a new document from the current effective model's
                // template.
                item { DocTabNewItem(NewDocAction(model, memory, context, messageOk, message))(this) }
            }
            if (docs.isNotEmpty()) {
                ProgramTabActions(
                    zen, docked, paletteOpen, scope, field, context, model, messageOk, message, callSite, paramArgs,
                    paramOpen, text, moreOpen, memory, activeIndex, doc.dirty, closingIndex, pendingRevert,
                )
            }
        }
        // Zen mode hides the model chips, all action chips and the restart banner; tabs, messages,
        // progress and the editor stay visible.
        if (!zen.value) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // While connected, tapping a model chip calls ConnectedModelAction instead of
                // changing pickedModel, so the device's model stays in force.
                listOf("DL800", "DL300").forEach { m ->
                    FilterChip(
                        selected = model == m,
                        onClick = if (connected) ConnectedModelAction(model, messageOk, message) else ({ pickedModel.value = m }),
                        label = { Text(m) },
                    )
                }
                // Lint is offered only for non-blank text.
                AssistChip(onClick = CompileLaunchAction(scope, context, model, text, messageOk, message, diagnostics, showDiagnostics), label = { Text("检查") }, enabled = text.value.isNotBlank())
                AssistChip(onClick = SaveLocalAction(doc, scope, text, exporter, context, messageOk, message, pendingWrite, model, fileName), label = { Text("保存") }, enabled = docs.isNotEmpty())
                AssistChip(onClick = SaveAsLocalAction(doc, scope, text, exporter, context, messageOk, message, pendingWrite, model, fileName), label = { Text("另存为") }, enabled = docs.isNotEmpty())
                // Disabled while busy, because an opened file goes on to the dialog that writes to
                // the collector.
                AssistChip(onClick = PickProgramFile(opener), label = { Text("打开") }, enabled = !busy)
                // Reading needs a connection, no busy session or read in progress, and restartIn
                // equal to 0.
                AssistChip(
                    onClick = ReadCurrentAction(container, scope, messageOk, message, reading, progress, rate, docs, doc, memory, context, model),
                    label = { Text("读取当前程序") },
                    enabled = connected && !busy && restartIn == 0,
                )
                // Needs non-blank text and no busy state but no connection; without a connection
                // compileSaveSend only checks and saves.
                AssistChip(
                    onClick = CompileSaveSendAction(
                        doc, scope, text, exporter, context, model, messageOk, message, diagnostics, showDiagnostics,
                        pendingWrite, pendingSend, fileName, connected, restartIn, nameDraft, nameEditing, askingSave,
                    ),
                    label = { Text("编译保存发送") },
                    enabled = text.value.isNotBlank() && !busy,
                )
                // Shown only when diagnostics exist; its label carries the count, and tapping it
                // toggles the list.
                if (diagnostics.value.isNotEmpty()) {
                    AssistChip(onClick = ToggleDiagnosticsAction(showDiagnostics), label = { Text("诊断（${diagnostics.value.size}）") })
                }
            }
            RestartBanner(restartIn)
        }
        if (message.value.isNotBlank()) MessageBar(message.value, messageOk.value)
        // The bar needs a positive total, so a pair with total 0 shows only the rate line.
        progress.value?.let { (done, total) ->
            if (total > 0) LinearProgressIndicator(progress = ProgressFraction(done, total), modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
            rate.value?.let { Text("${bytesText(it)}/s", color = MutedInk, style = MaterialTheme.typography.labelSmall) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.fillMaxSize()) {
                // With no documents open, the section content replaces the editor and receives the
                // same opener launcher.
                if (docs.isEmpty()) {
                    ProgramTabSectionContent(busy, zen, model, memory, context, messageOk, message, opener)
                } else {
                    // ProgramEditorField returns a composable lambda, which is invoked here in
                    // this Column's scope.
                    ProgramEditorField(isSystemInDarkTheme(), text, field, catalog)()
                    if (showDiagnostics.value) DiagnosticsList(diagnostics.value)
                    // The docked palette is laid out in the column below the editor. The undocked
                    // palette is drawn further down as an overlay on top of it.
                    if (docked) PalettePanel(palette.value, pinMode, paletteOpen, ProgramTabPickItem(field, text, lastInsert, messageOk, message))
                }
            }
            if (paletteOpen.value && !docked) {
                // pointerInput(Unit) keeps one gesture handler for as long as the box exists; the
                // panel's inner box installs its own handler, separate from the translucent
                // backdrop.
                Box(Modifier.fillMaxSize().background(Color(0x33000000)).pointerInput(Unit) { detectPaletteTap(paletteOpen) }) {
                    Box(Modifier.align(Alignment.BottomCenter).pointerInput(Unit) { detectTapIgnored() }) {
                        PalettePanel(palette.value, pinMode, paletteOpen, ProgramTabPickItem(field, text, lastInsert, messageOk, message))
                    }
                }
            }
        }
    }

    // closingIndex is set by requestClose only for documents with unsaved changes. Confirming
    // clears it first, then closes document i.
    closingIndex.value?.let { i ->
        AlertDialog(
            onDismissRequest = { closingIndex.value = null },
            title = { Text("关闭未保存的程序？") },
            text = { Text("「${docs.getOrNull(i)?.title?.ifBlank { "未命名" }}」有未保存的修改，关闭后将丢失。") },
            confirmButton = { TextButton(onClick = { closingIndex.value = null; closeDoc(memory, i) }) { Text("关闭", color = Danger) } },
            dismissButton = { TextButton(onClick = { closingIndex.value = null }) { Text("取消") } },
        )
    }
    // Confirming replaces the active document's text with its savedText.
    if (pendingRevert.value) {
        AlertDialog(
            onDismissRequest = { pendingRevert.value = false },
            title = { Text("还原到上次保存的内容？") },
            confirmButton = { TextButton(onClick = { pendingRevert.value = false; doc.text = doc.savedText }) { Text("还原") } },
            dismissButton = { TextButton(onClick = { pendingRevert.value = false }) { Text("取消") } },
        )
    }
    // askingSave is raised by compileSaveSend when the document has no file and a send is
    // possible. The save button sets pendingSend from the connection state at the time of the
    // click, so the exporter callback can go on to ask for the device name.
    if (askingSave.value) {
        AlertDialog(
            onDismissRequest = { askingSave.value = false },
            title = { Text("先保存到本机？") },
            text = { Text("程序还没有保存过。保存后再写入采集器。") },
            confirmButton = {
                TextButton(onClick = {
                    askingSave.value = false
                    pendingSend.value = connected && restartIn == 0
                    SaveAsLocalAction(doc, scope, text, exporter, context, messageOk, message, pendingWrite, model, fileName)()
                }) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { askingSave.value = false; askSendName(doc, nameDraft, nameEditing) }, enabled = connected && restartIn == 0) { Text("不保存，直接写入") }
            },
        )
    }
    // The name dialog sends the active document's current text under the name that was entered.
    if (nameEditing.value) {
        SendNameDialog(nameDraft, "写入采集器", onDismiss = { nameEditing.value = false }) { name ->
            nameEditing.value = false
            sendProgram(container, scope, doc, name, text.value, progress, message, messageOk)
        }
    }
    // The import dialog sends the opened file's text. Because the opener made the new document
    // active, memory.active is that document, and it receives the device name on success.
    importing.value?.let { candidate ->
        SendNameDialog(nameDraft, "写入「${candidate.sourceName}」", onDismiss = { importing.value = null }) { name ->
            importing.value = null
            sendProgram(container, scope, memory.active, name, candidate.text, progress, message, messageOk)
        }
    }
    // Shown only when paramOpen is set and a call site exists.
    if (paramOpen.value) {
        callSite.value?.let { site ->
            AlertDialog(
                onDismissRequest = { paramOpen.value = false },
                title = { Text(site.signature.ifBlank { site.name }) },
                text = {
                    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                        if (site.desc.isNotBlank()) Text(site.desc, style = MaterialTheme.typography.bodySmall)
                        // Arguments are matched to parameters by index. A parameter with no
                        // argument shows an empty value, for example the third of three parameters
                        // when only two arguments were found.
                        site.params.forEachIndexed { i, p ->
                            Text("${i + 1}. ${p.name} = ${paramArgs.value.getOrNull(i).orEmpty()}", style = MaterialTheme.typography.bodyMedium)
                            if (p.desc.isNotBlank()) Text(p.desc, color = MutedInk, style = MaterialTheme.typography.labelSmall)
                            if (p.values.isNotEmpty()) Text(p.values.joinToString(" · "), color = MutedInk, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { paramOpen.value = false }) { Text("关闭") } },
            )
        }
    }
}

/** 诊断清单：行号与说明，错误红色、警告黄色。 */
@Composable
private fun DiagnosticsList(list: List<DlbasicEngine.Diagnostic>) {
    // Height is capped at 140dp and the list scrolls, so a long list does not push the editor
    // away.
    Column(Modifier.heightIn(max = 140.dp).verticalScroll(rememberScrollState())) {
        list.forEach { d ->
            Text("第 ${d.line} 行：${d.message}", color = if (d.isError) Danger else Warn, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 指令板：按组列出指令，点选插入；可停靠在编辑框下方。 */
@Composable
private fun PalettePanel(
    groups: List<DlbasicEngine.PaletteGroup>,
    pinMode: MutableState<Int>,
    paletteOpen: MutableState<Boolean>,
    onPick: (DlbasicEngine.CatalogItem) -> Unit,
) {
    // Height is capped at 260dp; the groups scroll inside it.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 260.dp).background(MaterialTheme.colorScheme.surface).padding(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("指令", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // Docked mode offers only undocking; otherwise the panel offers docking and closing.
            if (pinMode.value == 2) {
                TextButton(onClick = UndockPaletteAction(pinMode, paletteOpen)) { Text("取消停靠") }
            } else {
                TextButton(onClick = DockPaletteAction(pinMode)) { Text("停靠") }
                TextButton(onClick = ProgramTabPaletteClose(paletteOpen)) { Text("关闭") }
            }
        }
        // With no groups the reason is shown; DlbasicEngine.unavailableReason is used when it is
        // set.
        if (groups.isEmpty()) EmptyHint(DlbasicEngine.unavailableReason ?: "指令板不可用")
        Column(Modifier.verticalScroll(rememberScrollState())) {
            groups.forEach { g ->
                Text(g.name, color = MutedInk, style = MaterialTheme.typography.labelSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    g.items.forEach { item -> AssistChip(onClick = { onPick(item) }, label = { Text(item.name) }) }
                }
            }
        }
    }
}

/** 起一个采集器上的文件名，倒计时后才能写入。 */
@Composable
private fun SendNameDialog(name: MutableState<String>, title: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The countdown is keyed on the title, so a dialog with a different title starts a fresh
    // countdown.
    val remaining = rememberConfirmCountdown(key = title)
    // A non-null result is the error text shown under the field. Confirming requires a valid name
    // and a countdown of 0.
    val invalid = ProgramCodec.validateFileName(name.value)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                name.value, ImportNameSink(name), label = { Text("采集器上的文件名") }, singleLine = true,
                supportingText = invalid?.let { { Text(it) } },
            )
        },
        confirmButton = {
            TextButton(onClick = ImportConfirmAction(onConfirm, name), enabled = remaining == 0 && invalid == null) { ImportRemainingLabel(remaining) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 准备发送：文件名预填为文档在采集器上的名字，再弹出起名框。 */
private fun askSendName(doc: ProgramDoc, nameDraft: MutableState<String>, nameEditing: MutableState<Boolean>) {
    // The document's name on the collector is preferred; if it is blank, the tab title is used.
    nameDraft.value = doc.deviceName.ifBlank { doc.title }
    nameEditing.value = true
}

/** 把程序写入采集器（带进度），成功后记下文档在采集器上的名字。 */
private fun sendProgram(
    container: AppContainer,
    scope: CoroutineScope,
    doc: ProgramDoc,
    name: String,
    body: String,
    progress: MutableState<Pair<Int, Int>?>,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
) {
    scope.launch {
        // Progress is cleared before upload so the bar does not show a previous transfer.
        progress.value = null
        runCatching { container.client.uploadProgram(name, body, UploadProgressListener(progress)) }
            .onSuccess {
                // The device name is stored only when the collector reports success, so a failed
                // write leaves the earlier name.
                if (it.ok) doc.deviceName = name
                report(message, messageOk, if (it.ok) "已写入 $name · ${it.message}" else "写入失败：${it.message}", it.ok)
            }
            .onFailure { if (!isCancelled(it)) report(message, messageOk, "写入失败：${errorText(it)}", false) }
        // Cleared after both success and failure, so the progress bar goes away either way.
        progress.value = null
    }
}

/** 按型号模板新建一个文档并切过去。 */
internal fun newDoc(
    model: String,
    memory: ProgramTabMemory,
    context: Context,
    messageOk: MutableState<Boolean>,
    message: MutableState<String>,
) {
    val body = BasicTemplates.body(context, model)
    // The title numbers by the current count, so with 2 documents open the new one is "程序 3".
    // savedText equals the template text.
    val doc = ProgramDoc("程序 ${memory.docs.value.size + 1}").apply { text = body; savedText = body }
    memory.docs.value = memory.docs.value + doc
    memory.activeIndex.intValue = memory.docs.value.lastIndex
    messageOk.value = true
    message.value = "已按 $model 模板新建"
}

/** 关闭第 [index] 个文档；有未保存修改时先记下，由确认框再关。 */
internal fun requestClose(
    memory: ProgramTabMemory,
    closingIndex: MutableState<Int?>,
    message: MutableState<String>,
    index: Int,
) {
    // An index outside the list is ignored.
    val doc = memory.docs.value.getOrNull(index) ?: return
    if (doc.dirty) closingIndex.value = index else closeDoc(memory, index)
    // The message is cleared even when the close is only waiting for confirmation.
    message.value = ""
}

private fun closeDoc(memory: ProgramTabMemory, index: Int) {
    // Removes exactly the document at index, leaving the others in order.
    memory.docs.value = memory.docs.value.filterIndexed { i, _ -> i != index }
    val active = memory.activeIndex.intValue
    // The active index is shifted so it keeps pointing at the same document. For example, in
    // [A,B,C] with C active, closing A makes index 1 active, still C. Closing C itself leaves
    // index 2, which is clamped to 1 (B). An emptied list gives 0.
    memory.activeIndex.intValue = (if (active > index) active - 1 else active).coerceIn(0, (memory.docs.value.size - 1).coerceAtLeast(0))
}

/**
 * 保存到本机：已有文件时直接写回；[saveAs]（另存为）或还没存过时，先选位置。
 */
internal fun saveLocal(
    doc: ProgramDoc,
    scope: CoroutineScope,
    text: MutableState<String>,
    exporter: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    messageOk: MutableState<Boolean>,
    message: MutableState<String>,
    pendingWrite: MutableState<Pair<ProgramDoc, String>?>,
    model: String,
    saveAs: Boolean,
    fileName: MutableState<String>,
) {
    val uri = doc.uri
    // An existing file with a plain save writes back directly. No send is requested, and the
    // callback does nothing.
    if (!saveAs && uri != null) {
        scope.launch { exportProgram(context, Uri.parse(uri), text.value, doc, false, messageOk, message) {} }
        return
    }
    // The document and a snapshot of its text are held for the exporter callback, which writes
    // this payload even if editing continues meanwhile.
    pendingWrite.value = doc to text.value
    // For example, deviceName "MAIN.BAS" is kept as is, title "程序 1" becomes "程序 1.txt", and with
    // both blank and model DL800 the name is "DL800_program.txt".
    fileName.value = doc.deviceName.ifBlank { doc.title.ifBlank { "${model}_program" } }.let { if ('.' in it) it else "$it.txt" }
    exporter.launch(fileName.value)
}

/** 只做检查（lint），把诊断交给界面。 */
internal suspend fun compileOnly(
    context: Context,
    model: String,
    text: MutableState<String>,
    messageOk: MutableState<Boolean>,
    message: MutableState<String>,
    diagnostics: MutableState<List<DlbasicEngine.Diagnostic>>,
    showDiagnostics: MutableState<Boolean>,
): Boolean {
    val list = DlbasicEngine.lint(context, text.value, model)
    // A null result means the lint engine is unavailable; this counts as failure.
    if (list == null) {
        report(message, messageOk, "检查内核不可用：${DlbasicEngine.unavailableReason.orEmpty()}", false)
        return false
    }
    diagnostics.value = list
    val errors = list.count { it.isError }
    showDiagnostics.value = list.isNotEmpty()
    if (list.isEmpty()) report(message, messageOk, "检查通过", true)
    else report(message, messageOk, "检查发现 $errors 个错误、${list.size - errors} 个警告", errors == 0)
    return errors == 0
}

/**
 * 编译保存发送：检查无错后保存到本机（没存过时先问），连着采集器时再起名写入。
 */
internal fun compileSaveSend(
    doc: ProgramDoc,
    scope: CoroutineScope,
    text: MutableState<String>,
    exporter: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    model: String,
    messageOk: MutableState<Boolean>,
    message: MutableState<String>,
    diagnostics: MutableState<List<DlbasicEngine.Diagnostic>>,
    showDiagnostics: MutableState<Boolean>,
    pendingWrite: MutableState<Pair<ProgramDoc, String>?>,
    pendingSend: MutableState<Boolean>,
    fileName: MutableState<String>,
    connected: Boolean,
    restartIn: Int,
    nameDraft: MutableState<String>,
    nameEditing: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
) {
    scope.launch {
        // Any lint error, or an unavailable engine, stops the whole sequence before saving.
        if (!compileOnly(context, model, text, messageOk, message, diagnostics, showDiagnostics)) return@launch
        val canSend = connected && restartIn == 0
        val uri = doc.uri
        when {
            // A document with a file writes back first; canSend and a callback that asks for the
            // device name are passed to exportProgram.
            uri != null ->
                exportProgram(context, Uri.parse(uri), text.value, doc, canSend, messageOk, message) {
                    askSendName(doc, nameDraft, nameEditing)
                }
            // No file yet while sending is possible: the user is asked whether to save first.
            canSend -> askingSave.value = true
            else -> {
                // Cannot send and no file: save-as only, with pendingSend cleared so the exporter
                // callback does not ask for a name.
                pendingSend.value = false
                saveLocal(doc, scope, text, exporter, context, messageOk, message, pendingWrite, model, true, fileName)
            }
        }
    }
}

/** 读取采集器当前运行的程序，放进一个文档（当前文档为空时直接用它）。 */
internal fun readCurrent(
    container: AppContainer,
    scope: CoroutineScope,
    messageOk: MutableState<Boolean>,
    message: MutableState<String>,
    reading: MutableState<Boolean>,
    progress: MutableState<Pair<Int, Int>?>,
    rate: MutableState<Int?>,
    docs: List<ProgramDoc>,
    doc: ProgramDoc,
    memory: ProgramTabMemory,
    context: Context,
    model: String,
) {
    scope.launch {
        // The reading flag keeps the tab busy until the end of the coroutine.
        reading.value = true
        progress.value = null
        rate.value = null
        val onProgress = ReadProgressUpdate(System.currentTimeMillis(), 0, progress, rate)
        runCatching { container.client.readMainProgram(onProgress) }
            .onSuccess { (name, body) ->
                val target = if (docs.isNotEmpty() && doc.text.isBlank()) doc else ProgramDoc().also {
                    memory.docs.value = memory.docs.value + it
                    memory.activeIndex.intValue = memory.docs.value.lastIndex
                }
                // The title drops the extension of the device file name, and deviceName keeps the
                // full name for the next send.
                target.title = name.substringBeforeLast('.', name)
                target.deviceName = name
                target.text = body
                // savedText is set to the body read from the device.
                target.savedText = body
                report(message, messageOk, "已读取 $name（${body.length} 字符）", true)
            }
            .onFailure { if (!isCancelled(it)) report(message, messageOk, "读取当前程序失败：${errorText(it)}", false) }
        // Cleared after success and after failure.
        progress.value = null
        rate.value = null
        reading.value = false
    }
}

/** 光标处的指令调用：取参数帮助并打开参数面板。 */
internal fun openParams(
    scope: CoroutineScope,
    field: MutableState<TextFieldValue>,
    context: Context,
    model: String,
    messageOk: MutableState<Boolean>,
    message: MutableState<String>,
    callSite: MutableState<DlbasicEngine.CallSite?>,
    paramArgs: MutableState<List<String>>,
    paramOpen: MutableState<Boolean>,
) {
    val value = field.value
    // The cursor is clamped into the text, and only the text before it is counted.
    val before = value.text.substring(0, value.selection.start.coerceIn(0, value.text.length))
    val line = before.count { it == '\n' } + 1
    val column = before.length - before.lastIndexOf('\n')
    scope.launch {
        // The lookup runs inside the coroutine. A null site leaves the dialog closed and shows a
        // message.
        val site = DlbasicEngine.callAt(context, value.text, line, column, model)
        if (site == null) {
            report(message, messageOk, "光标不在指令调用上", false)
            return@launch
        }
        callSite.value = site
        paramArgs.value = site.args
        paramOpen.value = true
    }
}

/** 在光标处插入指令模板。 */
internal fun pickInstruction(
    field: MutableState<TextFieldValue>,
    text: MutableState<String>,
    lastInsert: MutableState<String>,
    messageOk: MutableState<Boolean>,
    message: MutableState<String>,
    item: DlbasicEngine.CatalogItem,
) {
    val value = field.value
    val snippet = item.signature.ifBlank { item.name }
    // min and max put a reversed selection in order. A collapsed selection inserts at the caret; a
    // range is replaced. For example, "AB" with the caret at 1 and the snippet "X(a)" gives
    // "AX(a)B".
    val updated = value.text.replaceRange(value.selection.min, value.selection.max, snippet)
    // The caret goes just past the snippet, at 1 + 4 = 5 in that example.
    field.value = TextFieldValue(updated, TextRange(value.selection.min + snippet.length))
    // The document text is updated together with the field, so the LaunchedEffect sees matching
    // text and keeps this caret.
    text.value = updated
    lastInsert.value = item.name
    messageOk.value = true
    message.value = "已插入 ${item.name}"
}

/** 把程序文本写到所选文件；成功返回 null，失败返回异常。 */
internal fun writeLocal(context: Context, uri: Uri, payload: String): Throwable? =
    runCatching {
        // Mode "wt" truncates the file first, so a shorter program leaves no tail of the old
        // content. A null stream raises at !! and is returned as the failure.
        context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
    }.exceptionOrNull()
