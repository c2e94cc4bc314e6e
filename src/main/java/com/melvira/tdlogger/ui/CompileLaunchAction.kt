/*
 * A no-argument callback that starts compileOnly in a new coroutine on the given scope. It passes
 * on the model name, the shared editor text and the states for the message, the message's ok flag,
 * diagnostics and showDiagnostics.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.dlbasic.DlbasicEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CompileLaunchAction(private val scope: CoroutineScope, private val context: Context,
    private val model: String, private val text: MutableState<String>,
    private val messageOk: MutableState<Boolean>, private val message: MutableState<String>,
    private val diagnostics: MutableState<List<DlbasicEngine.Diagnostic>>,
    private val showDiagnostics: MutableState<Boolean>,) : () -> Unit {
    override fun invoke() {
                            // launch returns at once, so invoke does not wait for compileOnly.
                            // Callers see its effects only through the states passed in. The
                            // coroutine is cancelled together with scope.
                            scope.launch {
                                compileOnly(
                                    context = context,
                                    model = model,
                                    text = text,
                                    messageOk = messageOk,
                                    message = message,
                                    diagnostics = diagnostics,
                                    showDiagnostics = showDiagnostics,
                                )
                            }
    }
}
