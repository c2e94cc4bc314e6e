package com.melvira.tdlogger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk
import com.melvira.tdlogger.ui.theme.Teal
import com.melvira.tdlogger.ui.theme.Warn
import com.melvira.tdlogger.ui.theme.MonoText

/** 通用的卡片、行与提示条，各页共用。 */

/** 带标题（可选副标题与右侧操作）的卡片。 */
@Composable
fun SectionCard(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    subtitle?.let { Text(it, color = MutedInk, style = MaterialTheme.typography.labelSmall) }
                }
                trailing?.invoke(this)
            }
            Column(Modifier.padding(top = 8.dp), content = content)
        }
    }
}

/** 卡片外的小节标题。 */
@Composable
fun SectionHeader(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
}

/** 标签—值一行；highlight 用品牌色，emphasized 加粗。 */
@Composable
fun KeyValueRow(label: String, value: String, highlight: Boolean = false, emphasized: Boolean = false, dense: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = if (dense) 2.dp else 6.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = MutedInk, style = MaterialTheme.typography.bodySmall, modifier = Modifier.widthIn(min = 88.dp).padding(end = 12.dp))
        Text(
            value,
            color = if (highlight) Teal else Color.Unspecified,
            fontWeight = if (emphasized) FontWeight.SemiBold else null,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
        )
    }
}

/** 设备页的标签—值行。 */
@Composable
fun InfoRow(label: String, value: String, dense: Boolean = false) = KeyValueRow(label, value, dense = dense)

/** 发丝分隔线。 */
@Composable
fun ThinDivider() {
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
}

enum class Severity { Ok, Warning, Error }

/** 结果/警告提示条。 */
@Composable
fun StatusBanner(severity: Severity, text: String) {
    val color = when (severity) {
        Severity.Ok -> Teal
        Severity.Warning -> Warn
        Severity.Error -> Danger
    }
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.fillMaxWidth()
            .background(color.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}

/** 成功/失败消息条。 */
@Composable
fun MessageBar(text: String, success: Boolean) = StatusBanner(if (success) Severity.Ok else Severity.Error, text)

/** 列表为空时居中的浅色提示。 */
@Composable
fun EmptyHint(text: String) {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MutedInk, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

/** 小标签（如「上次」）。 */
@Composable
fun SmallTag(text: String, color: Color) {
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

/** 两对标签—值并排一行（统计卡用）。 */
@Composable
fun StatPair(k1: String, v1: String, k2: String, v2: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Box(Modifier.weight(1f)) { KeyValueRow(k1, v1, dense = true) }
        Box(Modifier.weight(1f)) { KeyValueRow(k2, v2, dense = true) }
    }
}

/** 最新记录的一行；前两列（时间戳、记录号）用等宽字。 */
@Composable
fun LatestRow(label: String, value: String, isTs: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = MutedInk, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Text(value, style = if (isTs) MonoText else MaterialTheme.typography.bodyMedium, fontWeight = if (isTs) null else FontWeight.SemiBold)
    }
}
