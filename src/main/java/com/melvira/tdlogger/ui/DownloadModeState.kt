package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 下载模式的初始状态，默认 NEW。 */
internal val DownloadModeState: () -> MutableState<DownloadMode> = { mutableStateOf(DownloadMode.NEW) }
