/*
 * Presents a Compose dialog for creating or editing a data-logger device. Each form field lives in
 * remembered state, seeded from `initial` or from the passed defaults. The model and channel chips
 * write into that state, and the area below the channel chips switches on the selected channel.
 * Only the 4G (MQTT) branch shows input fields. The Save button is enabled only while `ready`
 * holds, and it calls `submit`, which packs the current state into a `DeviceConfig` for `onSave`.
 * The dialog never closes itself: closing is left to the caller through `onSave` or `onDismiss`.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.data.DeviceChannel
import com.melvira.tdlogger.data.DeviceConfig
import com.melvira.tdlogger.data.DeviceEntry
import com.melvira.tdlogger.ui.theme.ChannelTone
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.paint
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import com.melvira.tdlogger.ui.theme.ChannelPaint

/**
 * 采集器配置弹窗（创建与编辑共用）。
 *
 * - 名称必填；采集器型号取自 [MODEL_OPTIONS]。
 * - 连接方式：USB、蓝牙、4G 三选一，默认 USB；选择后下方原位切换说明与配置输入。
 *   USB / 蓝牙均无需填写任何参数。
 * - 4G 通道需填写用户名、密码、IMEI，三者齐全方可保存。
 *   用户名、密码为空时以传入的默认值带入，设备可单独改写。
 *
 * @param stationName 设备所属站点名（呈现在弹窗标题下方，让操作者清楚上下文）
 * @param initial 待编辑的已有设备；为 null 表示新增
 * @param defaultMqttUser 默认填入的 MQTT 用户名
 * @param defaultMqttPassword 默认填入的 MQTT 密码
 * @param onDismiss 关闭弹窗
 * @param onSave 保存回调
 */
@Composable
fun DeviceConfigDialog(
    stationName: String,
    initial: DeviceEntry?,
    defaultMqttUser: String,
    defaultMqttPassword: String,
    onDismiss: () -> Unit,
    onSave: (name: String, model: String, config: DeviceConfig) -> Unit,
) {
    // `remember` has no keys, so every field is seeded once, when the dialog enters composition.
    // If `initial` changes while the dialog is shown, the fields keep their current values. A new
    // device starts with an empty name.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    // The fallback "dl800" equals the first stored value in `MODEL_OPTIONS`, so a new device opens
    // with that chip already selected.
    var model by remember { mutableStateOf(initial?.model ?: "dl800") }
    // New devices, and entries without a config, start on USB, the channel that needs no input.
    var channel by remember { mutableStateOf(initial?.config?.channel ?: DeviceChannel.USB) }
    // The IMEI field edits this value, and `submit` stores it as `endpoint`.
    var mqttEndpoint by remember { mutableStateOf(initial?.config?.endpoint ?: "") }
    // 用户名 / 密码：沿用本设备已存值，为空时回退到默认值。
    var mqttUsername by remember {
        // `takeUnless { it.isBlank() }` treats a stored "  " like null. For example, a saved
        // username of "" falls back to `defaultMqttUser`, while "abc" is kept.
        mutableStateOf(initial?.config?.mqttUsername?.takeUnless { it.isBlank() } ?: defaultMqttUser)
    }
    var mqttPassword by remember {
        // Uses the same fallback rule as the username, with `defaultMqttPassword` as the default.
        mutableStateOf(initial?.config?.mqttPassword?.takeUnless { it.isBlank() } ?: defaultMqttPassword)
    }
    // Holds the optional device password, which is saved as `DeviceConfig.password` and is never
    // checked by `ready`.
    var secret by remember { mutableStateOf(initial?.config?.password ?: "") }

    // Sends every field whatever channel is selected. If a user fills the 4G fields and then
    // switches to USB, those values are still saved in the config. Only the endpoint and the
    // username are trimmed; the name, both passwords and the model pass through unchanged.
    fun submit() {
        onSave(
            name,
            model,
            DeviceConfig(
                channel = channel,
                endpoint = mqttEndpoint.trim(),
                mqttUsername = mqttUsername.trim(),
                mqttPassword = mqttPassword,
                password = secret,
            ),
        )
    }

    // `isNotBlank` counts whitespace-only input as missing, which matches the trimming of the
    // endpoint and username in `submit`.
    val mqttFilled = mqttEndpoint.isNotBlank() && mqttUsername.isNotBlank() && mqttPassword.isNotBlank()
    // Requires a name for every channel, and all three MQTT values only when MQTT is selected.
    // Example: channel BT with name "A" and an empty IMEI gives true. Channel MQTT with name "A",
    // a defaulted username and an empty password gives false.
    val ready = name.isNotBlank() && !(channel == DeviceChannel.MQTT && !mqttFilled)

    // Tapping outside the dialog or pressing back goes to `onDismiss`, which discards all edits.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { submit() }, enabled = ready) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(if (initial == null) "添加设备" else "设备配置") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Shows the station name as a muted label for context only; it is not part of what
                // is saved.
                Text(
                    "站点：$stationName",
                    style = MaterialTheme.typography.labelSmall,
                    color = MutedInk,
                )
                Spacer(Modifier.height(10.dp))

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("设备名称") },
                    placeholder = { Text("*") },
                    singleLine = true,
                )

                Spacer(Modifier.height(10.dp))
                Text("采集器型号", style = MaterialTheme.typography.labelSmall, color = MutedInk)
                Spacer(Modifier.height(2.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each pair is a stored value and a display label. Selection compares the
                    // stored value, so a model string not in the list leaves no chip selected.
                    MODEL_OPTIONS.forEach { (value, label) ->
                        FilterChip(
                            selected = model == value,
                            onClick = { model = value },
                            label = { Text(label) },
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                Text("连接方式", style = MaterialTheme.typography.labelSmall, color = MutedInk)
                Spacer(Modifier.height(2.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Builds one chip for every `DeviceChannel` entry. The colors are resolved per
                    // option through `ChannelTone.of(option).paint()`, and the selected chip takes
                    // that palette's `fill` and `ink`.
                    DeviceChannel.entries.forEach { option ->
                        val palette = ChannelTone.of(option).paint()
                        FilterChip(
                            selected = channel == option,
                            onClick = { channel = option },
                            label = { ChannelLabel(option) },
                            leadingIcon = { ChannelIcon(palette) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = palette.fill,
                                selectedLabelColor = palette.ink,
                            ),
                        )
                    }
                }

                // 连接方式 → 下方即时呈现说明与配置输入。
                Spacer(Modifier.height(10.dp))
                // Only the chosen channel's branch is composed. Switching channels does not clear
                // the 4G values, because their state lives in the dialog function rather than in
                // this branch. Any channel not listed here shows nothing below the chips.
                when (channel) {
                    DeviceChannel.USB -> Hint("无需填写端口。插入 OTG 线后点击「连接」，软件将自动识别采集器；若同时接入多个串口设备，将要求选择一次。")
                    DeviceChannel.BT -> Hint("无需填写地址。点击「连接」将列出附近及已配对的采集器，选择其一即可连接，再次连接同一台时，该设备排在首位。")
                    // The order of the fields here does not affect validation: the username,
                    // password and IMEI are all required, while the device password is not.
                    DeviceChannel.MQTT -> Column {
                        OutlinedTextField(
                            value = mqttUsername,
                            onValueChange = { mqttUsername = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("用户名") },
                            placeholder = { Text("*") },
                            singleLine = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The password is masked on screen and uses the password keyboard. It is
                        // also sent to `onSave` untrimmed, so any spaces are kept.
                        OutlinedTextField(
                            value = mqttPassword,
                            onValueChange = { mqttPassword = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("密码") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        // `KeyboardType.Number` only picks the keyboard and does not filter the
                        // input, so pasted non-digits are still accepted and saved. The monospace
                        // font makes the digits easier to compare with the device.
                        OutlinedTextField(
                            value = mqttEndpoint,
                            onValueChange = { mqttEndpoint = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("IMEI") },
                            placeholder = { Text("*") },
                            textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The field shows no mask, so the device password stays visible while it
                        // is typed.
                        OutlinedTextField(
                            value = secret,
                            onValueChange = { secret = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("设备密码") },
                            placeholder = { Text("可选") },
                            singleLine = true,
                        )
                        Hint("用户名与密码为数据云平台的登录账号；IMEI 须与采集器完全一致，填写错误将无法连接。服务器地址与端口已内置，无需填写。")
                    }
                    else -> Unit
                }
            }
        },
    )
}

/** 采集器型号选项：存储值与显示名。 */
val MODEL_OPTIONS = listOf(
    "dl800" to "DL800",
    "dl300" to "DL300",
)

/**
 * Renders the small muted explanation text used under the channel chips and at the end of the 4G
 * section.
 */
@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.labelSmall, color = MutedInk, modifier = Modifier.padding(top = 2.dp))
}

/** 连接方式芯片的文字。 */
@Composable
private fun ChannelLabel(channel: DeviceChannel) = Text(channel.label)

/** 连接方式芯片前的色点。 */
@Composable
private fun ChannelIcon(palette: ChannelPaint) = Box(Modifier.size(8.dp).background(palette.bar, CircleShape))
