/*
 * Dialog that edits a station, keeping each field as text in remembered state filled in from the
 * given station. Coordinates are formatted with plainNumber, and a missing value shows as an empty
 * field. On each recomposition the trimmed name is checked against otherNames, and a match blocks
 * saving. Saving passes the name and description states along with the three numbers parsed from
 * text, and any text that does not parse becomes null.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.data.Station
import com.melvira.tdlogger.ui.theme.Danger

/** 编辑站点名称、说明与经纬度/海拔；名称不可与 [otherNames] 重复。 */
@Composable
fun StationDialog(
    station: Station,
    onDismiss: () -> Unit,
    otherNames: List<String>,
    onConfirm: (String, String, Double?, Double?, Double?) -> Unit,
) {
    // remember has no key, so the fields are filled from station only once; a different station
    // passed in while the dialog stays open does not reset them.
    val name = remember { mutableStateOf(station.name) }
    val description = remember { mutableStateOf(station.description) }
    val latitude = remember { mutableStateOf(station.latitude?.let { plainNumber(it) }.orEmpty()) }
    val longitude = remember { mutableStateOf(station.longitude?.let { plainNumber(it) }.orEmpty()) }
    val altitude = remember { mutableStateOf(station.altitude?.let { plainNumber(it) }.orEmpty()) }
    // The match is exact and case-sensitive after trimming; for example, "Site A " counts as taken
    // when otherNames contains "Site A".
    val taken = name.value.trim() in otherNames
    // The decimal keyboard is only a hint, and typed text can still be anything; the real check is
    // the parse done when the confirm action is built.
    val number = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    // The confirm action is rebuilt on each recomposition with values already parsed from text;
    // for example, "31.2" becomes 31.2, while "" or "abc" becomes null. Save stays disabled while
    // the name is blank or taken.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑站点") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, StationDialogNameChangedAction(name), label = { Text("站点名称") }, singleLine = true, isError = taken)
                if (taken) Text("已有同名站点", color = Danger)
                OutlinedTextField(description.value, StationDialogDescriptionChangedAction(description), label = { Text("说明") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(latitude.value, StationDialogLatitudeChangedAction(latitude), Modifier.weight(1f), label = { Text("纬度") }, singleLine = true, keyboardOptions = number)
                    OutlinedTextField(longitude.value, LongitudeSetter(longitude), Modifier.weight(1f), label = { Text("经度") }, singleLine = true, keyboardOptions = number)
                }
                OutlinedTextField(altitude.value, AltitudeSetter(altitude), Modifier.fillMaxWidth(), label = { Text("海拔（米）") }, singleLine = true, keyboardOptions = number)
            }
        },
        confirmButton = {
            TextButton(
                onClick = StationDialogConfirmAction(
                    onConfirm,
                    latitude.value.trim().toDoubleOrNull(),
                    longitude.value.trim().toDoubleOrNull(),
                    altitude.value.trim().toDoubleOrNull(),
                    name,
                    description,
                ),
                enabled = name.value.isNotBlank() && !taken,
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
