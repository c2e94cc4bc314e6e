/*
 * Renders one lazy-list item as a card: a row for each storage entry, then buttons that act on
 * storage. The caller owns all four MutableState values. The rows come from storage, and
 * ClearCacheAction and ClearCredentialAction both receive storage, notice and noticeOk, so their
 * effects can reach the card through that shared state. The wipe button is handed only
 * confirmWipeDownloads. Every byte count shown passes through formatSize.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvira.tdlogger.data.AppStorage
import com.melvira.tdlogger.ui.theme.Danger
import com.melvira.tdlogger.ui.theme.MutedInk

@Composable
internal fun LazyItemScope.StorageSectionItem(
    context: Context,
    storage: MutableState<List<AppStorage.Item>>,
    notice: MutableState<String>,
    noticeOk: MutableState<Boolean>,
    confirmWipeDownloads: MutableState<Boolean>,
) {
    // The subtitle total comes from AppStorage.totalBytes on each recomposition of this item. It
    // is not summed from the rows below.
    SectionCard(
        title = "\u5b58\u50a8\u4e0e\u7f13\u5b58",
        subtitle = "\u5171 " + formatSize(AppStorage.totalBytes(context)),
    ) {
        // Reading storage.value inside the card content ties this block to that state, so
        // assigning a new list redraws the rows. An empty list draws no rows but still shows the
        // divider and buttons.
        val items = storage.value
        for (item in items) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label column all the width left after the size text, which
                // pushes the size to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.label,
                        color = if (item.dangerous) {
                            Danger
                        } else {
                            androidx.compose.material3.MaterialTheme.colorScheme.onSurface
                        },
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        text = item.detail,
                        color = MutedInk,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    )
                }
                // A monospace font at 12sp gives every digit the same width across rows.
                Text(
                    text = formatSize(item.bytes),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall.copy(
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    ),
                )
            }
        }
        // The spacers and ThinDivider separate the usage rows from the action controls below.
        Spacer(modifier = Modifier.height(6.dp))
        ThinDivider()
        Spacer(modifier = Modifier.height(10.dp))
        val shape = RoundedCornerShape(8.dp)
        // ClearCacheAction is constructed anew on each recomposition. It is given the same context
        // and states as ClearCredentialAction, so both report through the same notice and
        // noticeOk.
        Button(
            onClick = ClearCacheAction(
                context = context,
                storage = storage,
                notice = notice,
                noticeOk = noticeOk,
            ),
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
        ) {
            Text("\u6e05\u7406\u7f13\u5b58")
        }
        Text(
            text = "\u4ec5\u6e05\u7406\u4e34\u65f6\u6587\u4ef6\u4e0e\u8fd0\u884c\u8bb0\u5f55\uff0c\u4e0d\u5f71\u54cd\u5df2\u4e0b\u8f7d\u7684\u6570\u636e\u4e0e\u5df2\u767b\u8bb0\u7684\u7ad9\u70b9\u3002",
            modifier = Modifier.padding(top = 4.dp),
            color = MutedInk,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Alignment.Top keeps the two button tops level even if their labels wrap to different
        // heights.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = remember { ConfirmWipeDownloadsAction(confirmWipeDownloads = confirmWipeDownloads) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("\u5220\u9664\u4e0b\u8f7d\u6570\u636e")
            }
            OutlinedButton(
                onClick = ClearCredentialAction(
                    context = context,
                    storage = storage,
                    notice = notice,
                    noticeOk = noticeOk,
                ),
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("\u9000\u51fa\u4e91\u7aef\u767b\u5f55")
            }
        }
        Text(
            text = "\u5220\u9664\u4e0b\u8f7d\u6570\u636e\u4e0d\u53ef\u6062\u590d\uff08\u4e0b\u8f7d\u4fdd\u5b58\u4f4d\u7f6e\u4e2d\u7684\u526f\u672c\u4e0d\u53d7\u5f71\u54cd\uff0c\u8be5\u4f4d\u7f6e\u7531\u4f60\u6307\u5b9a\uff09\uff1b\u300c\u9000\u51fa\u4e91\u7aef\u767b\u5f55\u300d\u4ec5\u6e05\u9664\u7f13\u5b58\u7684\u767b\u5f55\u51ed\u636e\uff0c\u4e0d\u4f1a\u4fee\u6539\u8d26\u53f7\u3002",
            modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
            color = MutedInk,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
        )
    }
}
