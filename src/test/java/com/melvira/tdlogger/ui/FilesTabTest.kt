/*
 * Runs each test on a phone already connected over TCP to the simulated logger and showing the
 * Files tab with Main.DL8; the fields set this up for every test instance and @After closes both.
 * The tests cover viewing, saving over a longer file, pausing and running, then deleting and
 * formatting after the confirm delay.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Files tab from the start, connected to the simulated logger. */
@RunWith(RobolectricTestRunner::class)
class FilesTabTest {
    private val sim = LoggerTcpHost(SimLogger(), 0)
    private val phone = Phone.start().apply { enterAndConnect(sim.port); tap("文件"); waitFor("Main.DL8") }

    @After fun close() { phone.close(); sim.close() }

    @Test
    fun viewsSavesPausesAndRunsAFile() {
        phone.tap("查看")
        phone.waitFor("BeginProg")
        phone.tap("关闭")

        // saved over a longer file chosen in the picker: nothing of the old one is left
        val target = File(Files.createTempDirectory("files").toFile(), "Main.DL8").apply { writeText("旧".repeat(2000)) }
        phone.tap("另存")
        phone.pick(target)
        // Saving is polled for up to about ten seconds; the check then requires the file to end at
        // EndProg, so none of the old text is left after it.
        repeat(100) { if (!target.readText().contains("EndProg")) phone.pause(100) }
        assertTrue(target.readText().trimEnd().endsWith("EndProg"))

        phone.tap("暂停")
        phone.waitFor("设为运行")
        phone.tap("设为运行")
        phone.waitFor("运行中")
    }

    @Test
    fun deletesAndFormatsAfterConfirming() {
        phone.tap("删除")
        // The second tap confirms only after the confirm countdown plus a margin has passed.
        phone.pause(DANGER_CONFIRM_SECONDS * 1000L + 200)
        phone.tap("删除")
        phone.waitFor("没有文件")

        phone.tap("格式化")
        phone.pause(DANGER_CONFIRM_SECONDS * 1000L + 200)
        phone.tap("格式化")
        phone.waitFor("等待采集器启动")
        phone.waitFor("等待采集器启动", ms = 20_000, present = false)
        phone.waitFor("没有文件")
    }
}
