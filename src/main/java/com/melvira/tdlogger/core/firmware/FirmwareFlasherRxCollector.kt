package com.melvira.tdlogger.core.firmware

import com.melvira.tdlogger.core.transport.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 起后台协程把传输层收到的字节攒入 [rx]。 */
internal fun FirmwareFlasher.launchRxCollector(scope: CoroutineScope, transport: Transport, rx: FirmwareFlasher.RxBuffer): Job =
    // Collection keeps running until the scope is cancelled or incoming completes.
    // UNDISPATCHED subscribes before the first write, so no early reply is missed.
    scope.launch(start = CoroutineStart.UNDISPATCHED) { transport.incoming.collect { rx.append(it) } }
