/*
 * Builds the right-hand toolbar row for the program tab: a zen-mode toggle and, outside zen mode,
 * buttons for the command palette and parameters plus an overflow menu. All state lives in
 * MutableState holders owned by the caller. Each control either flips one of those flags or passes
 * them on to a separately built action object, so the enclosing screen reacts on its next
 * recomposition.
 */
package com.melvira.tdlogger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.core.dlbasic.DlbasicEngine
import com.melvira.tdlogger.ui.theme.Teal
import kotlinx.coroutines.CoroutineScope

/** 工具栏右端动作组与「更多」菜单。 */
@Composable
internal fun ProgramTabActions(
    zen: MutableState<Boolean>,
    docked: Boolean,
    paletteOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    field: MutableState<TextFieldValue>,
    context: Context,
    model: String,
    messageOk: MutableState<Boolean>,
    message: MutableState<String>,
    callSite: MutableState<DlbasicEngine.CallSite?>,
    paramArgs: MutableState<List<String>>,
    paramOpen: MutableState<Boolean>,
    text: MutableState<String>,
    moreOpen: MutableState<Boolean>,
    memory: ProgramTabMemory,
    activeIndex: Int,
    dirty: Boolean,
    closingIndex: MutableState<Int?>,
    pendingRevert: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The zen toggle sits outside the zen check, so it stays visible in both modes and is the
        // way back out of zen mode.
        TextButton(onClick = ToggleZenAction(zen)) { with(ZenButtonLabel(zen)) { Label() } }
        // While zen.value is true the row shrinks to the toggle alone. Reading zen.value here
        // makes the row recompose whenever it changes.
        if (!zen.value) {
            // 非停靠布局时才显示命令面板开关
            if (!docked) TextButton(onClick = OpenPaletteAction(paletteOpen)) { Text("指令", color = Teal, style = MaterialTheme.typography.labelSmall) }
            // The parameter button is enabled only when the program text has at least one
            // non-whitespace character, so an empty or whitespace-only program never reaches
            // OpenParamsAction.
            TextButton(
                onClick = OpenParamsAction(scope, field, context, model, messageOk, message, callSite, paramArgs, paramOpen),
                enabled = text.value.isNotBlank(),
            ) { Text("参数", style = MaterialTheme.typography.labelSmall) }
            // Wrapping the icon button and the menu in one Box anchors the DropdownMenu to the
            // icon's position.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = OpenMoreAction(moreOpen), modifier = Modifier.size(30.dp)) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
                // Whether the menu is visible follows moreOpen alone. A tap outside the menu goes
                // through CloseMoreAction.
                DropdownMenu(
                    expanded = moreOpen.value,
                    onDismissRequest = CloseMoreAction(moreOpen),
                ) {
                    DropdownMenuItem(text = { Text("新建") }, onClick = MoreMenuNewDocAction(moreOpen, model, memory, context, messageOk, message))
                    // The close action captures activeIndex from the current composition, so it
                    // targets the tab that was active when this row last composed.
                    DropdownMenuItem(text = { Text("关闭") }, onClick = RequestCloseAction(activeIndex, moreOpen, memory, closingIndex, message))
                    // This item closes the menu before copying. If the system service is not a
                    // ClipboardManager, the safe cast yields null and no clip is set, but the
                    // confirmation message is still written.
                    DropdownMenuItem(
                        text = { Text("复制全部") },
                        onClick = {
                            moreOpen.value = false
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            cm?.setPrimaryClip(ClipData.newPlainText("Basic 程序", text.value))
                            messageOk.value = true; message.value = "程序内容已复制"
                        },
                        enabled = text.value.isNotBlank(),
                    )
                    // Revert appears only while the document is dirty. The item just raises
                    // pendingRevert and leaves the actual restore to whoever observes that flag.
                    if (dirty) DropdownMenuItem(text = { Text("还原") }, onClick = {
                        moreOpen.value = false
                        // 请求还原
                        pendingRevert.value = true
                    })
                }
            }
        }
    }
}
