/*
 * Lays out the program tab's centered action area: a new-document button, a program file picker
 * and, in zen mode only, an exit button. Each button gets its click handler from an action object,
 * and NewDocAction receives the shared message states along with the model and memory.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.R

@Composable
internal fun ColumnScope.ProgramTabSectionContent(
    busy: Boolean,
    zen: MutableState<Boolean>,
    model: String,
    memory: ProgramTabMemory,
    context: Context,
    messageOk: MutableState<Boolean>,
    message: MutableState<String>,
    opener: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    // This spacer and the one at the end split the free height equally, which keeps the button
    // column vertically centered. weight is only available because of the ColumnScope receiver.
    Spacer(Modifier.weight(1f))
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is built from the model name through ModelButtonLabel.
        OutlinedButton(
            onClick =
                NewDocAction(
                    model = model,
                    memory = memory,
                    context = context,
                    messageOk = messageOk,
                    message = message,
                ),
            content = ModelButtonLabel(model),
        )
        // Only the file picker is disabled while busy. The new-document button stays enabled.
        OutlinedButton(
            onClick = PickProgramFile(opener),
            enabled = !busy,
        ) { Text(stringResource(R.string.program_file_pick)) }
        // Clearing zen on tap removes this button on the next recomposition.
        if (zen.value) TextButton(onClick = { zen.value = false }) { Text(stringResource(R.string.zen_exit)) }
    }
    Spacer(Modifier.weight(1f))
}
