package com.melvira.tdlogger.core

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.mqtt.MqttTarget
import com.melvira.tdlogger.host.cloud.CloudSignIn
import com.melvira.tdlogger.host.logger.LoggerMqttHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The MQTT cloud link: sign in at the stand-in, then talk to the simulated logger through mosquitto. */
private fun brokerUp() = runCatching { Socket("127.0.0.1", 1883).close() }.isSuccess

/** mosquitto as .ci/run starts it; started here when it isn't running yet. */
internal fun startBroker(): Process? {
    if (brokerUp()) return null
    val broker = ProcessBuilder("mosquitto", "-c", "stubs/mosquitto/mosquitto.conf")
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
    repeat(50) { if (brokerUp()) return broker else Thread.sleep(100) }
    broker.destroy()
    error("mosquitto did not start")
}

@RunWith(RobolectricTestRunner::class)
class CloudLinkTest {

    @Test
    fun signsInAndReadsTheLoggerThroughTheBroker() {
        val broker = startBroker()
        val port = URI(System.getProperty("tdlogger.cloud.base") ?: "http://127.0.0.1:18080").port
        val logger = SimLogger(imei = "860000000000002", password = "1234")
        val app = AppContainer(RuntimeEnvironment.getApplication())
        try {
            CloudSignIn(port).use { cloud ->
                LoggerMqttHost(logger).use {
                    val mqtt = MqttTarget(cloud.user, cloud.password, logger.imei, "DL800", "1234")
                    runBlocking {
                        app.connectTo(LinkTarget(LinkKind.MQTT, "cloud", logger.imei, mqtt = mqtt))
                        assertEquals(logger.imei, app.client.readStatus()["Imei"])
                        val (name, text) = app.client.readMainProgram()
                        assertEquals("Main.DL8", name)
                        assertTrue(text, text.endsWith("EndProg"))
                    }
                    val cache = File(RuntimeEnvironment.getApplication().filesDir, "cloud-token.json")
                    assertTrue(cache.readText().contains("\"${cloud.user}\""))
                }
            }
        } finally {
            app.session.disconnect()
            broker?.destroy()
        }
    }
}
