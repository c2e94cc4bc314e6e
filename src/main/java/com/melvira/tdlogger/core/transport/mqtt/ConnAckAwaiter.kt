package com.melvira.tdlogger.core.transport.mqtt

import kotlinx.coroutines.CompletableDeferred

/** Waits on a [`CompletableDeferred`] that the read loop completes once it sees the CONNACK. */
internal class ConnAckAwaiter(val signal: CompletableDeferred<MqttPacket.ConnAck>) {
    /** Suspends until [`signal`] is completed with the CONNACK. */
    suspend fun await(): MqttPacket.ConnAck = signal.await()
}
