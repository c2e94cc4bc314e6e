package com.melvira.tdlogger.ui

import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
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

            phone.tap("曲线")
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

    private fun pickTable(phone: com.melvira.tdlogger.host.Phone, name: String) {
        phone.tap("数据表")
        phone.pause(400)
        phone.tap(name)
        phone.pause(400)
    }
}
