package com.melvira.tdlogger.ui

import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The data tab from the start, connected to the simulated logger. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DataTabTest {
    @Test
    fun publicVariableSetShowsTheLoggersValueAndTrends() {
        LoggerTcpHost(SimLogger(), 0).use { sim ->
            val phone = connectedPhone(sim.port)
            phone.tap("数据")
            assertTrue(phone.waitFor("SetPoint 25"))
            phone.tap("SetPoint")
            assertTrue(phone.waitFor("设置 SetPoint"))
            phone.type("25", "30.5")
            phone.tap("确定")
            // the list is read back from the logger after the write
            assertTrue(phone.waitFor("SetPoint 30.5"))

            phone.tap("趋势")
            phone.pause(500)
            assertTrue(phone.texts().contains("全部"))
            assertFalse(phone.texts().contains("还没有读数"))
            phone.close()
        }
    }

    @Test
    fun recordsAsGridChartKindsAndAnEmptyTable() {
        LoggerTcpHost(SimLogger(emptyTable = "Event"), 0).use { sim ->
            val phone = connectedPhone(sim.port)
            phone.tap("数据")
            assertTrue(phone.waitFor("SetPoint"))
            pickTable(phone, "Minute")
            phone.tap("表格")
            phone.tap("读取范围")
            phone.pause(400)
            phone.tap("最近 10 条")
            phone.pause(400)
            // the grid: a row a record, each led by its time
            val stamp = Regex("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")
            repeat(100) { if (phone.texts().count { stamp.containsMatchIn(it) } < 5) phone.pause(100) }
            assertTrue(phone.texts().count { stamp.containsMatchIn(it) } >= 5)
            // column widths: compact columns sit closer together than wide ones
            phone.tap("自动列宽"); phone.tap("紧凑列宽")
            val compact = phone.find("RECORD").boundsInRoot.left
            phone.tap("紧凑列宽"); phone.tap("宽列")
            assertTrue(phone.find("RECORD").boundsInRoot.left > compact)

            phone.tap("曲线")
            // the line chart: a pinch zooms (「复位视图」 shows), a drag pans, a tap puts the cursor's value box up
            val x = phone.host.width / 2
            val y = ((phone.find("折线").boundsInRoot.bottom + phone.find("设备").boundsInRoot.top) / 2).toInt()
            phone.command("pinch $x,$y 2", out)
            assertTrue(phone.waitFor("复位视图"))
            val zoomed = phone.png()
            phone.command("drag ${x + 200},$y ${x - 200},$y", out)
            assertFalse(zoomed.contentEquals(phone.png()))
            val dark = phone.darkPixels()
            phone.command("tap $x,$y", out)
            repeat(50) { if (phone.darkPixels() < dark + 10_000) phone.pause(100) }
            assertTrue(phone.darkPixels() >= dark + 10_000)
            phone.tap("复位视图")
            assertTrue(phone.waitFor("复位视图", present = false))
            phone.tap("折线")
            phone.pause(400)
            phone.tap("散点")
            phone.pause(400)
            assertTrue(phone.texts().contains("趋势线"))

            pickTable(phone, "Event")
            assertTrue(phone.waitFor("该数据表暂无记录"))
            phone.tap("表格")
            assertTrue(phone.texts().containsAll(listOf("Alarm", "—")))
            phone.close()
        }
    }

    @Test
    fun latestRecordCardsRefreshOnTheirOwn() {
        var ahead = 0L
        LoggerTcpHost(SimLogger(clock = { System.currentTimeMillis() + ahead }), 0).use { sim ->
            val phone = connectedPhone(sim.port)
            phone.tap("数据")
            assertTrue(phone.waitFor("SetPoint"))
            pickTable(phone, "Minute")
            phone.tap("表格")
            assertTrue(phone.waitFor("AirT(AirT_Avg degC)"))
            fun record() = phone.texts().let { it[it.indexOf("RECORD") + 1].toInt() }
            val first = record()
            // the logger moves on a minute; auto refresh (every 5 s) shows its new record, nothing tapped
            ahead = 60_000
            repeat(150) { if (record() == first) phone.pause(100) }
            assertTrue(record() > first)
            // the range menu stays open through the refreshes
            phone.tap("读取范围")
            phone.pause(6_000)
            assertTrue(phone.texts().contains("最近 10 条"))
            phone.close()
        }
    }

    private val out = File("target/phone")

    private fun Phone.png() = host.render().encodeToData(EncodedImageFormat.PNG)!!.bytes

    /** Near-black pixels on screen (every other row and column): the chart cursor's value box is drawn dark. */
    private fun Phone.darkPixels(): Int {
        val bmp = Bitmap.makeFromImage(host.render())
        var n = 0
        for (y in 0 until bmp.height step 2) for (x in 0 until bmp.width step 2) {
            val c = bmp.getColor(x, y)
            if (maxOf(c shr 16 and 0xFF, c shr 8 and 0xFF, c and 0xFF) < 0x50) n++
        }
        return n
    }

    private fun pickTable(phone: Phone, name: String) {
        phone.tap("数据表")
        phone.pause(400)
        phone.tap(name)
        phone.pause(400)
    }
}
