/*
 * Wraps a call to loadMobile as a plain () -> Unit so it can serve as a click handler. Every
 * argument is fixed when the instance is built. busy is a plain Boolean rather than a state
 * holder, so passing a changed busy value needs a new instance.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class MobileLoadAction(
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val messageState: MutableState<String>,
    private val messageOkState: MutableState<Boolean>,
    private val ownBusyState: MutableState<Boolean>,
    private val mobileMapState: MutableState<Map<String, String>>,
    private val mobileExpandedState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call reruns loadMobile with the same scope, container and state holders, so its results
     * go into the states this instance was built with.
     */
    override fun invoke() {
        loadMobile(
            busy = busy,
            scope = scope,
            container = container,
            messageState = messageState,
            messageOkState = messageOkState,
            ownBusyState = ownBusyState,
            mobileMapState = mobileMapState,
            mobileExpandedState = mobileExpandedState,
        )
    }
}
