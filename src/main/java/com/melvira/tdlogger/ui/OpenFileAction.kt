/*
 * Binds one file entry and the screen's shared states into a no-argument handler that delegates
 * the whole open flow to openFile.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import kotlinx.coroutines.CoroutineScope

/** 打开文件查看。 */
internal class OpenFileAction(
    private val file: CollectorClient.FileInfo,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val message: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val ownBusy: MutableState<Boolean>,
    private val readProgress: MutableState<Pair<Int, Int>?>,
    private val viewing: MutableState<FileView?>,
) : () -> Unit {
    /**
     * Passes the captured values to openFile in that function's own parameter order, which differs
     * from the constructor order. The file goes last.
     */
    override fun invoke() { openFile(scope, container, message, messageOk, ownBusy, readProgress, viewing, file) }
}
