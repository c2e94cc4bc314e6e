/*
 * Holds Compose state for the files tab: a file list that starts empty, plus a message and its ok
 * flag.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.mutableStateOf

import com.melvira.tdlogger.core.CollectorClient

/**
 * 文件页的文件列表与操作提示状态。
 */
class FilesTabMemory {
    val files = mutableStateOf<List<CollectorClient.FileInfo>>(emptyList())
    val message = mutableStateOf("")
    /**
     * Starts true while message starts empty.
     */
    val messageOk = mutableStateOf(true)
}
