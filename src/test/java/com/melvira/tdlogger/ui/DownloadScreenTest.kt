/*
 * Runs the files tab's download flow against a simulated logger over TCP. The first test picks an
 * outside folder in settings, rejects a record range and a reversed time span, downloads the
 * latest 5 records of both tables, then checks the copy, the share intent and the viewer. The
 * second test steers the logger's clock to check full, appended and new-file downloads, the
 * keep-screen-on flag and the finished progress bar.
 */
package com.melvira.tdlogger.ui

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import com.melvira.tdlogger.core.download.DownloadPaths
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Download from the files tab: field checks, modes, file-exists policies, progress; copies to the chosen folder; share and open a result. */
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
            // Chosen before any download so that each finished CSV is also copied into this
            // folder.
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
            // 20000~30000 lies outside the Minute table's record numbers, so the download is
            // refused before it starts.
            assertTrue(phone.waitFor("表 Minute：指定区间 20000~30000 不在设备范围"))
            phone.tap("按时间段下载")
            phone.type("开始时间", "2026-01-02 00:00:00")
            phone.type("结束时间", "2026-01-01 00:00:00")
            phone.tap("开始下载")
            assertTrue(phone.waitFor("结束时间早于起始时间"))

            phone.tap("下载最新若干条")
            phone.type("条数", "5")
            phone.tap("开始下载")
            // The 5 latest records from each of the 2 selected tables give 10.
            assertTrue(phone.waitFor("已下载 2 张表 / 10 条记录"))
            assertTrue(phone.waitFor("已另存 2 个文件"))
            val minute = File(folder.listFiles()!!.single { it.name.endsWith("_Minute.csv") }.path)
            // The copy in the chosen folder must read the same as the file in the app's own
            // download folder.
            assertEquals(File(DownloadPaths.folder(phone.activity), minute.name).readText(), minute.readText())

            phone.tap("分享")
            val chooser = shadowOf(phone.activity).nextStartedActivity
            // Sharing starts a chooser whose wrapped intent is the ACTION_SEND carrying the file
            // as a content URI.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("content", uri.scheme)

            phone.tap("打开")
            assertTrue(phone.waitFor("5 条记录 · 6 列"))
            phone.tap("图表")
            assertTrue(phone.waitFor("折线"))
            // back from the viewer: the local data list, each CSV with its size and time, shared from its row
            phone.back()
            assertTrue(phone.waitFor("2 个 CSV"))
            // Each row shows the name, the size in B or KB, and the modification time to the
            // minute.
            assertTrue(phone.texts().any { Regex("_Minute [\\d.]+ K?B · \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d").containsMatchIn(it) })
            phone.tap("分享 ${minute.name}")
            val shared = shadowOf(phone.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(minute.name, shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
            phone.close()
        }
    }

    @Test
    fun modesPoliciesProgressAndScreenOn() {
        // The logger's clock reads this variable, so moving it makes new records appear without
        // waiting.
        var now = System.currentTimeMillis()
        LoggerTcpHost(SimLogger(clock = { now }), 0).use { sim ->
            val phone = connectedPhone(sim.port)
            phone.tap("文件")
            assertTrue(phone.waitFor("Main.DL8"))
            phone.pause(1000)
            phone.tap("下载数据")
            assertTrue(phone.waitFor("Minute"))
            phone.tap("全选")
            // 下载最新数据 (the default) with no watermark yet takes all: public 10000 + Minute 2881; the screen stays on meanwhile
            val screenOn = { phone.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
            phone.tap("开始下载")
            assertTrue(phone.waitFor("取消下载"))
            assertTrue(screenOn())
            // 10000 + 2881 = 12881; the long timeout covers the full read.
            assertTrue(phone.waitFor("已下载 2 张表 / 12881 条记录", 60_000))
            assertFalse(screenOn())
            val bar = phone.host.nodes().single { it.config.contains(SemanticsProperties.ProgressBarRangeInfo) }
            // After the download the bar sits at 1, its full value.
            assertEquals(1f, bar.config[SemanticsProperties.ProgressBarRangeInfo].current)
            val folder = DownloadPaths.folder(phone.activity)
            val minute = folder.listFiles()!!.single { it.name.endsWith("_Minute.csv") }
            val lines = minute.readLines().size

            now += 180_000 // three minutes on: 18 public and 3 Minute records since the watermark, appended
            phone.tap("追加到文件末尾")
            phone.tap("开始下载")
            assertTrue(phone.waitFor("已下载 2 张表 / 21 条记录"))
            // Appended: the same file grows by exactly Minute's 3 new records, with no header
            // repeated.
            assertEquals(lines + 3, minute.readLines().size)

            phone.tap("生成新文件")
            phone.tap("下载全部数据")
            phone.tap("开始下载")
            // 3 more records than the first full download, written to a new file, so two _Minute
            // files exist.
            assertTrue(phone.waitFor("已下载 2 张表 / 12884 条记录", 60_000))
            assertEquals(2, folder.listFiles()!!.count { it.name.contains("_Minute") })
            phone.close()
        }
    }
}
