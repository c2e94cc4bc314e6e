package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

// Progress callback used while opening a file.
internal inline fun FilesTabOpenFileProgress(
    readProgress: MutableState<Pair<Int, Int>?>,
): (Int, Int) -> Unit = { read, total ->
    readProgress.value = read to total
}
