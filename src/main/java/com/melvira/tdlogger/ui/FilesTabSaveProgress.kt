package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

// Progress callback used while saving a file.
internal inline fun FilesTabSaveProgress(
    saveProgress: MutableState<Pair<Int, Int>?>,
): (Int, Int) -> Unit = { copied, total -> saveProgress.value = copied to total }
