package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** 触发系统「选择目录」。 */
internal class PickFolder(private val pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>) : () -> Unit {
    /**
     * A null input gives the picker no starting location.
     */
    override fun invoke() = pickFolder.launch(null)
}
