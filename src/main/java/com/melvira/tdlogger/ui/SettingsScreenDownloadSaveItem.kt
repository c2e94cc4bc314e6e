/*
 * Wraps the download-location card as a LazyItemScope item for a lazy settings list. It passes all
 * its states and handles unchanged to DownloadSaveCardContent.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The subtitle reads the same saveEnabled and saveTarget states as the card body, so both stay in
 * step when the target changes.
 */
internal fun SettingsScreenDownloadSaveItem(saveEnabled: MutableState<Boolean>, saveTarget: MutableState<String>, context: Context, folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>, notice: MutableState<String>, noticeOk: MutableState<Boolean>, scope: CoroutineScope, folderRev: MutableState<Int>): @Composable LazyItemScope.() -> Unit = {
            SectionCard(
				title = "下载保存位置",
				subtitle = if (saveEnabled.value) "另存一份到 ${saveTarget.value}" else "只存应用内部目录",
				content = DownloadSaveCardContent(context, folderPicker, notice, noticeOk, saveEnabled, saveTarget, scope, folderRev)
			)
}
