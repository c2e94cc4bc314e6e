package com.melvira.tdlogger.ui

import android.content.Intent
import android.net.Uri
import com.melvira.tdlogger.core.download.DownloadPaths
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Download from the files tab with a download folder chosen in settings; share and open a result. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DownloadScreenTest {
    @Test
    fun checksFieldsDownloadsCopiesSharesAndOpens() {
        val folder = Files.createTempDirectory("downloads").toFile()
        LoggerTcpHost(SimLogger(), 0).use { sim ->
            val phone = connectedPhone(sim.port)
            phone.tap("设置")
            phone.host.performOnClick(phone.find("选择"))
            phone.pick(folder)
            phone.back()

            phone.tap("文件")
            assertTrue(phone.waitFor("Main.DL8"))
            phone.pause(1000) // the pager slides to the tab
            phone.tap("下载数据")
            assertTrue(phone.waitFor("Minute"))
            phone.tap("全选")
            phone.tap("下载指定记录号")
            phone.type("起始记录号", "20000")
            phone.type("结束记录号", "30000")
            phone.tap("开始下载")
            assertTrue(phone.waitFor("表 Minute：指定区间 20000~30000 不在设备范围"))
            phone.tap("按时间段下载")
            phone.type("开始时间", "2026-01-02 00:00:00")
            phone.type("结束时间", "2026-01-01 00:00:00")
            phone.tap("开始下载")
            assertTrue(phone.waitFor("结束时间早于起始时间"))

            phone.tap("下载最新若干条")
            phone.type("条数", "5")
            phone.tap("开始下载")
            assertTrue(phone.waitFor("已下载 2 张表 / 10 条记录"))
            assertTrue(phone.waitFor("已另存 2 个文件"))
            val minute = File(folder.listFiles()!!.single { it.name.endsWith("_Minute.csv") }.path)
            assertEquals(File(DownloadPaths.folder(phone.activity), minute.name).readText(), minute.readText())

            phone.tap("分享")
            val chooser = shadowOf(phone.activity).nextStartedActivity
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("content", uri.scheme)

            phone.tap("打开")
            assertTrue(phone.waitFor("5 条记录 · 6 列"))
            phone.close()
        }
    }
}
