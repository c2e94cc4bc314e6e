/*
 * Builds the composable label for one data-bits menu option, which shows the number as text.
 */
package com.melvira.tdlogger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.serial.SerialParams
import com.melvira.tdlogger.ui.theme.Teal

internal fun DataBitsLabel(
    bits: Int,
    params: MutableState<SerialParams>,
): @Composable () -> Unit = {
    Text(bits.toString(),
        style = MaterialTheme.typography.labelMedium,
        color = if (params.value.dataBits == bits) Teal
        else MaterialTheme.colorScheme.onSurface)
}
