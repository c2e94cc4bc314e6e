package com.melvira.tdlogger.core.transport.mqtt

import kotlinx.coroutines.CompletableDeferred

/** The `subscribe` counterpart of `ConnAckAwaiter`: waits on a `CompletableDeferred` that the
 read loop completes with the SUBACK. */
internal class SubAckAwaiter(val signal: CompletableDeferred<MqttPacket.SubAck>) {
    /** Same suspension shape as `ConnAckAwaiter.await`. */
    suspend fun await(): MqttPacket.SubAck = signal.await()
}
