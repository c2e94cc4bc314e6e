/*
 * Downloads a newer APK in a coroutine, streaming progress into caller-owned state, then either
 * starts the installer or, lacking install permission, keeps the file and opens the permission
 * screen; errors end up in downloadError.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.update.ApkInstaller
import com.melvira.tdlogger.core.update.UpdateChecker
import com.melvira.tdlogger.core.update.UpdateOutcome
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun downloadAndInstallUpdate(scope: CoroutineScope, downloading: MutableState<Boolean>, downloadError: MutableState<String?>, downloaded: MutableState<Long>, downloadTotal: MutableState<Long>, context: Context, outcome: UpdateOutcome, waitingPermission: MutableState<File?>){
    // Returns early while a download is running, so repeated taps don't launch a second one.
    if (downloading.value) return
    downloading.value = true
    downloadError.value = null
    // Counters restart at 0 so the UI never shows the previous attempt's progress.
    downloaded.value = 0L
    downloadTotal.value = 0L
    scope.launch {
        runCatching {
            // Old files in the download folder are removed before the new one is written.
            ApkInstaller.cleanup(context)
            // If outcome is not Newer, this cast throws inside runCatching and surfaces as
            // downloadError.
            val newer = outcome as UpdateOutcome.Newer
            val file = File(ApkInstaller.downloadDir(context), "TDLogger-${newer.tag}.apk")
            // The expected size and SHA-256 go along with the URL; the callback passes bytes done
            // (d) and total (t), and the returned file feeds onSuccess.
            UpdateChecker.download(newer.apkUrl, file, newer.apkSize, newer.apkSha256) { d, t ->
                downloaded.value = d
                downloadTotal.value = t
            }
        }
            .onSuccess { file ->
                downloading.value = false
                if (!ApkInstaller.canInstall(context)) {
                    // 尚无安装权限：记下安装包并打开授权页
                    waitingPermission.value = file
                    runCatching { context.startActivity(ApkInstaller.permissionIntent(context)) }
                } else {
                    runCatching { ApkInstaller.install(context, file) }
                        .onFailure { downloadError.value = "无法启动安装程序：${errorText(it)}" }
                }
            }
            .onFailure { e ->
                downloading.value = false
                // downloading is cleared on both paths so the button becomes usable again.
                downloadError.value = errorText(e)
            }
    }
}
