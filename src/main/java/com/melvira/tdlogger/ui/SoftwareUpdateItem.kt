/*
 * Puts the software-update section into a lazy list as a SectionCard with an update title and
 * subtitle whose body is SoftwareUpdateContent.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.AppInfo
import com.melvira.tdlogger.core.update.UpdateOutcome
import java.io.File
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SoftwareUpdateItem(container: AppContainer, outcome: MutableState<UpdateOutcome?>, checking: MutableState<Boolean>, scope: CoroutineScope, notice: MutableState<String>, info: AppInfo, downloading: MutableState<Boolean>, downloadError: MutableState<String?>, downloaded: MutableState<Long>, downloadTotal: MutableState<Long>, context: Context, waitingPermission: MutableState<File?>) { SectionCard(title = "软件更新", subtitle = "从公司服务器获取安装包，下载后自动校验完整性") {
    // Every state holder is passed through unchanged, so the content reads and writes the same
    // checking, download and permission state the caller owns; nothing is stored here.
    SoftwareUpdateContent(container, outcome, checking, scope, notice, info, downloading, downloadError, downloaded, downloadTotal, context, waitingPermission)
} }
