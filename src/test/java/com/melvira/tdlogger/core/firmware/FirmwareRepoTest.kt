/*
 * Starts a local UpdateServer for each test and checks that FirmwareRepo loads the model index,
 * downloads a version whose size and SHA-256 match the index, and refuses a download whose
 * expected hash has been replaced.
 */
package com.melvira.tdlogger.core.firmware

import com.melvira.tdlogger.host.update.UpdateServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirmwareRepoTest {
    private val server = UpdateServer().apply { useAsHosts() }

    @After
    fun stop() = server.close()

    private fun dl800() = runBlocking {
        // Takes the first listed version of model "dl-800"; !! fails the test if that model is
        // missing.
        FirmwareRepo.loadIndex(RuntimeEnvironment.getApplication()).getOrThrow().model("dl-800")!!.versions.first()
    }

    @Test
    fun loadsTheIndexAndDownloadsAVersion() = runBlocking {
        val version = dl800()
        assertEquals("DL800_V1.2.261001.bin", version.file)
        val bytes = FirmwareRepo.download(version).getOrThrow()
        assertEquals(version.size, bytes.size.toLong())
        assertEquals(version.sha256, FirmwareRepo.sha256Of(bytes))
    }

    @Test
    fun refusesAWrongSha256() = runBlocking {
        // Only the sha256 field is swapped; the failure's message must name sha256.
        val failed = FirmwareRepo.download(dl800().copy(sha256 = "0".repeat(64)))
        assertTrue(failed.exceptionOrNull()!!.message!!.contains("sha256"))
    }
}
