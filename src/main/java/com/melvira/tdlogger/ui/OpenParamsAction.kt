/*
 * Binds openParams to a no-argument callback. It hands over the editor field, the context, the
 * model and the message states, along with the callSite, paramArgs and paramOpen states that it
 * may update.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.melvira.tdlogger.core.dlbasic.DlbasicEngine
import kotlinx.coroutines.CoroutineScope

// 打开参数面板
internal class OpenParamsAction(private val scope: CoroutineScope, private val field: MutableState<TextFieldValue>,
    private val context: Context, private val model: String, private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String>, private val callSite: MutableState<DlbasicEngine.CallSite?>,
    private val paramArgs: MutableState<List<String>>,
    private val paramOpen: MutableState<Boolean>,) : () -> Unit {
    override fun invoke() {
        // Unlike CompileLaunchAction, this launches no coroutine itself; scope is passed on, so
        // any asynchronous work is left to openParams.
        openParams(
            scope = scope, field = field, context = context, model = model,
            messageOk = messageOk, message = message, callSite = callSite,
            paramArgs = paramArgs, paramOpen = paramOpen,
        )
    }
}
