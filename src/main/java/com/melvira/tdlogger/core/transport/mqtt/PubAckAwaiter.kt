package com.melvira.tdlogger.core.transport.mqtt

import kotlinx.coroutines.CompletableDeferred

/** The `publish` counterpart of `ConnAckAwaiter`: waits on a `CompletableDeferred` that the
 read loop completes with the PUBACK. */
internal class PubAckAwaiter(private val signal: CompletableDeferred<MqttPacket.PubAck>) {
    /** Same suspension shape as `ConnAckAwaiter.await`. */
    suspend fun await(): MqttPacket.PubAck = signal.await()
}
