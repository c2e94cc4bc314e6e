package com.melvira.tdlogger.core.firmware

import com.melvira.tdlogger.core.transport.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 起后台协程把传输层收到的字节攒入 [rx]。 */
private fun FirmwareFlasher.launchRxCollector(scope: CoroutineScope, transport: Transport, rx: FirmwareFlasher.RxBuffer) {
    // Collection keeps running until the scope is cancelled or incoming completes.
    scope.launch { transport.incoming.collect { rx.append(it) } }
}
