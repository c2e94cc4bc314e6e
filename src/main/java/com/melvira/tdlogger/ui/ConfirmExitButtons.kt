package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.melvira.tdlogger.R

/**
 * Stacks a full-width accept Button over a full-width TextButton; the text button never declines
 * directly, it only sets confirmExit.
 */
private fun ConfirmExitButtons(onAccept: () -> Unit, confirmExit: MutableState<Boolean>): @Composable () -> Unit = {
        val modifier = Modifier.fillMaxWidth()
        // The 8 dp rounded corners apply to the accept button only.
        val shape = RoundedCornerShape(8.dp)
        Column(
            modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            Button(
                onAccept,
                Modifier.fillMaxWidth(),
                shape = shape,
                content = { Text(stringResource(R.string.consent_accept)) }
            )
            Spacer(Modifier.height(8.dp))
            TextButton(
                remember { { confirmExit.value = true } },
                Modifier.fillMaxWidth(),
                content = { Text(stringResource(R.string.consent_decline)) }
            )
        }
}
