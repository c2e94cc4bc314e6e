/*
 * Supplies the body of a LazyColumn listing USB devices: invoking it with a LazyListScope adds one
 * item per entry of devices, each a clickable column that hands its device to onPick. A row whose
 * deviceName equals preferredEndpoint is drawn semibold and tagged "上次".
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvira.tdlogger.core.usb.UsbProbe
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Teal

/** LazyColumn content of the USB picker: one row per device, the preferred endpoint tagged. */
internal class UsbPickerListContent(
    private val devices: List<UsbProbe>,
    private val preferredEndpoint: String,
    private val onPick: (UsbProbe) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The item count, the per-index key function and the content-type function are all built
        // from the same devices list, so the index i passed to the item body lines up with both.
        lazyColumn.items(
            devices.size,
            UsbKeyByIndex(UsbDeviceNameKey, devices),
            UsbContentTypeByIndex(UsbNullContentType, devices),
        ) { i ->
            val d = devices[i]
            // Plain string equality on deviceName; if several devices share that name, each of
            // them gets the emphasis and the tag.
            val last = d.deviceName == preferredEndpoint
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = UsbPickAction(onPick, d))
                    .padding(horizontal = 4.dp, vertical = 8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        d.chip,
                        fontWeight = if (last) FontWeight.SemiBold else
                            FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The spacer and the tag are added only on the matching row, so other rows
                    // show the chip text alone.
                    if (last) {
                        Spacer(Modifier.width(6.dp))
                        SmallTag("上次", Teal)
                    }
                }
                // The subtitle is held to one monospace line at 10.5 sp and ellipsized at the end,
                // so long subtitles do not wrap.
                Text(
                    d.subtitle,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 10.5.sp
                    ),
                    color = MutedInk,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
