/*
 * Suspends until the session's state reaches CONNECTED or FAILED, then returns whichever of the
 * two arrived first.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.CollectorSession
import com.melvira.tdlogger.core.transport.TransportState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** 挂起至状态变为 CONNECTED 或 FAILED，并返回该状态。*/
internal class ConnectOutcome(private val session: CollectorSession) {
    /**
     * first stops collecting at the first matching state, so any other state passes by unseen.
     */
    suspend operator fun invoke(scope: CoroutineScope): TransportState =
        session.state.first { it == TransportState.CONNECTED || it == TransportState.FAILED }
}
