/*
 * Either a local File or an external Uri paired with its name.
 */
package com.melvira.tdlogger.ui

import android.net.Uri

import java.io.File

// 打开目标：本地文件 或 外部 URI（带显示名）
internal sealed interface Opened {
    data class Local(val file: File) : Opened
    data class External(val uri: Uri, val name: String) : Opened
}
