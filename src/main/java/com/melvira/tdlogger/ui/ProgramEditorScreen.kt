/*
 * Shows the program editor as a full page: a header row with a back button and two title lines
 * sits above a ProgramTab that takes the rest of the column. ProgramTab reports fullscreen changes
 * through onFullscreenChange, which sets the local zenMode flag, and that flag hides the header so
 * the tab gets the whole page. The system back gesture and the header button both call the same
 * onBack. The container and memory are passed to ProgramTab unchanged.
 */
package com.melvira.tdlogger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.ui.theme.MutedInk

@Composable
fun ProgramEditorScreen(
    container: AppContainer,
    memory: ProgramTabMemory,
    onBack: () -> Unit,
) {
    // While this screen is composed, the system back action goes to onBack instead of the default
    // handling.
    BackHandler(onBack = onBack)
    // Remembered across recompositions only, so the header shows again each time the screen
    // re-enters composition.
    var zenMode by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        // In zen mode the header row is not composed at all, so it takes no space.
        if (!zenMode) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 2.dp, end = 12.dp, top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
                }
                // Weight lets the title column fill the width left after the icon button.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "程序编辑",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "离线可编辑 · 连上采集器后一键编译保存发送",
                        style = MaterialTheme.typography.labelSmall,
                        color = MutedInk,
                    )
                }
            }
        }
        // Placed after the header, so it gets the height remaining below the header, or all of it
        // in zen mode.
        ProgramTab(
            container = container,
            memory = memory,
            modifier = Modifier.fillMaxSize(),
            onFullscreenChange = { zenMode = it },
        )
    }
}
