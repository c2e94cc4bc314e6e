/*
 * Builds the privacy and compliance card inside a lazy list. It holds a short policy summary, a
 * button that works through the shared policyOpen state so the caller can show the full text, and
 * rows for the record number and the developer. The registry lookup link appears only when
 * Compliance reports a record, and it opens through the passed context.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvira.tdlogger.core.Compliance
import com.melvira.tdlogger.ui.theme.MutedInk

/** The 「隐私与合规」 card: the in-app policy trigger plus record number and developer. */
@Composable
internal fun LazyItemScope.PrivacySection(policyOpen: MutableState<Boolean>, context: Context) {
    SectionCard(
        title = "隐私与合规",
        subtitle = "不接入统计与广告 SDK，不采集位置信息",
    ) {
        Text(
            "软件只在连接采集器、检查更新时联网，传输内容仅限你发出的设备命令与设备回复。" +
                "你填写的站点、设备、云端账号与下载进度都保存在本机，卸载软件时一并删除。",
            style = MaterialTheme.typography.bodySmall,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        // The click handler is built from policyOpen alone, so opening the policy goes through
        // that shared state rather than through this card.
        OutlinedButton(
            onClick = PolicyOpenAction(policyOpen),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
        ) {
            // The content description is null because the button text already says what the button
            // does.
            Icon(Icons.Filled.Description, null)
            Spacer(Modifier.width(6.dp))
            Text("查看完整隐私政策与第三方组件")
        }
        Text(
            "全文在软件内直接阅读，不需要联网。",
            style = MaterialTheme.typography.labelSmall,
            color = MutedInk,
            modifier = Modifier.padding(top = 4.dp),
        )
        Spacer(Modifier.height(8.dp))
        ThinDivider()
        // The highlight follows hasAppRecord, so this row is emphasised only when a record exists.
        KeyValueRow("应用备案号", Compliance.appRecordText, highlight = Compliance.hasAppRecord)
        KeyValueRow("开发单位", "示例软件工作室", highlight = false)
        // Without a record there is nothing to look up, so the registry link is hidden.
        if (Compliance.hasAppRecord) {
            TextButton(
                onClick = { openUrl(context, "https://beian.miit.gov.cn/") },
                contentPadding = PaddingValues(0.dp),
            ) { Text("工信部备案查询") }
        }
    }
}
