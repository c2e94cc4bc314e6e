/*
 * Shows a privacy-consent gate and a scrollable full policy reader in Compose.
 * PrivacyConsentScreen lists the ConsentPoints as numbered items and keeps the accept button
 * disabled until a checkbox is ticked. Declining, by button or system back, only opens a
 * confirmation dialog, and onDecline runs from that dialog's confirm button. A local showPolicy
 * flag swaps the whole consent view for PolicyScreen, whose back arrow and system back flip it
 * back. PolicyScreen loads blocks from PrivacyPolicy.blocks and hands each one to PolicyBlockView
 * to be styled by kind.
 */
package com.melvira.tdlogger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvira.tdlogger.R
import com.melvira.tdlogger.ui.theme.Teal

/**
 * Summary lines shown as numbered consent points; list order sets the numbers, so adding or
 * removing an entry needs no other change.
 */
private val ConsentPoints = listOf(
    "\u8fd9\u6b3e\u8f6f\u4ef6\u7528\u6765\u8fde\u63a5\u3001\u914d\u7f6e DL800 / DL300 \u6570\u636e\u91c7\u96c6\u5668\uff0c\u4e5f\u53ef\u4ee5\u7528\u6570\u636e\u4e91\u5e73\u53f0\u8fdc\u7a0b\u8fde\u63a5\u3002",
    "\u6211\u4eec\u4e0d\u63a5\u5165\u7edf\u8ba1\u3001\u5e7f\u544a\u3001\u63a8\u9001\u4e00\u7c7b\u7b2c\u4e09\u65b9 SDK\uff0c\u4e0d\u91c7\u96c6\u4f4d\u7f6e\uff0c\u4e0d\u8bfb\u53d6\u901a\u8baf\u5f55\u3001\u77ed\u4fe1\u4e0e\u76f8\u518c\u3002",
    "\u84dd\u7259\u4e0e\u4f4d\u7f6e\u6743\u9650\u53ea\u5728\u4f60\u641c\u7d22\u8bbe\u5907\u3001\u8fde\u63a5\u8bbe\u5907\u65f6\u7533\u8bf7\uff1bAndroid 11 \u53ca\u4ee5\u4e0b\u7684\u4f4d\u7f6e\u6743\u9650\u4ec5\u7528\u4e8e\u641c\u7d22\u84dd\u7259\u8bbe\u5907\uff0c\u4e0d\u8bfb\u53d6\u4f4d\u7f6e\u6570\u636e\u3002",
    "\u4f60\u586b\u5199\u7684\u7ad9\u70b9\u3001\u8bbe\u5907\u3001\u4e91\u7aef\u8d26\u53f7\u4e0e\u4e0b\u8f7d\u8fdb\u5ea6\u4fdd\u5b58\u5728\u624b\u673a\u672c\u673a\uff0c\u5378\u8f7d\u8f6f\u4ef6\u5373\u5220\u9664\uff1b\u5bfc\u51fa\u7684\u914d\u7f6e\u6587\u4ef6\u5185\u542b\u5bc6\u7801\u660e\u6587\uff0c\u8bf7\u81ea\u884c\u4fdd\u7ba1\u3002",
)

@Composable
fun PrivacyConsentScreen(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Both flags use remember rather than rememberSaveable, so they survive recomposition but are
    // lost on a configuration change such as rotation.
    var showPolicy by remember { mutableStateOf(false) }
    var confirmExit by remember { mutableStateOf(false) }
    // The early return leaves the card and this screen's BackHandler out of composition, so only
    // PolicyScreen's back handling is active while the policy is open.
    if (showPolicy) {
        PolicyScreen(onBack = { showPolicy = false })
        return
    }
    // Back on the consent page asks before leaving the app.
    BackHandler { confirmExit = true }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        AdaptiveFrame {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 24.dp)) {
                    Text(
                        stringResource(R.string.home_title),
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    ConsentPoints.forEachIndexed { i, desc ->
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                            // The number sits in a fixed 20dp column so wrapped description lines
                            // stay aligned under the first line of text.
                            Text("${i + 1}.", color = Teal, fontWeight = FontWeight.Bold, modifier = Modifier.width(20.dp), style = MaterialTheme.typography.bodySmall)
                            Text(desc, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, lineHeight = 20.sp)
                        }
                    }
                    TextButton(onClick = { showPolicy = true }) { Text(stringResource(R.string.consent_open_policy)) }
                    // This state is remembered inside the card's content, which leaves composition
                    // while the policy is shown, so returning from the policy resets the box to
                    // unchecked.
                    var checked by remember { mutableStateOf(false) }
                    // The whole row toggles the box, so tapping the label text works as well as
                    // tapping the Checkbox itself.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { checked = !checked }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = checked, onCheckedChange = { checked = it })
                        Spacer(Modifier.width(4.dp))
                        Text(stringResource(R.string.consent_agree), style = MaterialTheme.typography.bodyMedium)
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(top = 2.dp),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        // Decline never calls onDecline directly; it goes through the same
                        // confirmation as the back gesture.
                        OutlinedButton(onClick = { confirmExit = true }) { Text(stringResource(R.string.consent_decline)) }
                        Spacer(Modifier.width(8.dp))
                        // onAccept is passed straight through, and enabled = checked blocks it
                        // until the user ticks the agreement box.
                        Button(onClick = onAccept, enabled = checked) { Text(stringResource(R.string.consent_accept)) }
                    }
                }
            }
        }
    }
    // The dialog is composed after the Surface, so it draws over the card; tapping outside or
    // cancel just clears the flag, while confirm calls onDecline and then clears it.
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = {
                TextButton(onClick = { onDecline(); confirmExit = false }) { Text(stringResource(R.string.consent_exit_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmExit = false }) { Text(stringResource(R.string.consent_exit_cancel)) }
            },
            title = { Text(stringResource(R.string.consent_exit_title)) },
            text = { Text(stringResource(R.string.consent_exit_msg)) },
        )
    }
}

/**
 * Full policy view with a back arrow; onBack is the only way out, so the caller decides where the
 * user returns to.
 */
@Composable
fun PolicyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so the blocks are built once per entry into composition; each reopen
    // from the consent screen builds them again.
    val blocks = remember { PrivacyPolicy.blocks(context) }
    // System back and the arrow button both call onBack, so either way of leaving behaves the
    // same.
    BackHandler { onBack() }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        AdaptiveFrame {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                IconButton(onClick = onBack) {
                    // A null contentDescription gives screen readers no label for this button.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                blocks.forEach { block -> PolicyBlockView(block) }
            }
        }
    }
}

/**
 * Styles one policy block by its kind: headings are semi-bold with top spacing, paragraphs are
 * small body text, and bullets are a teal marker followed by text.
 */
@Composable
private fun PolicyBlockView(block: PolicyBlock) {
    when (block) {
        // The leading "TDLogger" title heading gets no top padding.
        is PolicyBlock.Heading -> Text(
            block.text,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = if (block.text.startsWith("TDLogger")) 0.dp else 8.dp),
        )
        is PolicyBlock.Paragraph -> Text(
            block.text,
            style = MaterialTheme.typography.bodySmall,
            lineHeight = 20.sp,
        )
        is PolicyBlock.Bullet -> Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The bullet marker is bold teal with a 7dp gap before the text; the text Text has no
            // weight, so long lines wrap within the width left in the row.
            Text("\u00b7", color = Teal, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(7.dp))
            Text(block.text, style = MaterialTheme.typography.bodySmall, lineHeight = 20.sp)
        }
    }
}
