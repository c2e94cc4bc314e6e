package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenDownloadSaveItem(private val saveEnabled: MutableState<Boolean>, private val saveTarget: MutableState<String>, private val context: Context, private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri>, private val notice: MutableState<String>, private val noticeOk: MutableState<Boolean>, private val scope: CoroutineScope):@Composable (LazyItemScope.(Composer, Int) -> Unit) {
    /**
     * Lazy-list item that wraps the card. The summary shows the external target when saveEnabled
     * is true and the internal-only wording otherwise.
     */
    @Composable
	override fun invoke(`$this$item`: LazyItemScope, `$composer`: Composer, `$changed`: Int) {
            SectionCard(
				title = "下载保存位置",
				summary = if (readSaveEnabled(saveEnabled)) "另存一份到 ${readSaveTarget(saveTarget)}" else "只存应用内部目录",
				body = SettingsScreenSectionCardContent(context, folderPicker, notice, noticeOk, saveEnabled, saveTarget, scope)
			)
    }
}
