package com.melvira.tdlogger.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.melvira.tdlogger.host.Phone
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Local data from the start: an outside CSV picked on the phone, its wide table swiped sideways, its column stats. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DataFileScreenTest {
    @Test
    fun opensOutsideCsvScrollsWideTableAndCountsBrokenCells() {
        val csv = File.createTempFile("wide", ".csv").apply {
            writeText("TIMESTAMP,RECORD," + (1..18).joinToString(",") { "V$it" } + "\n" + (1..5).joinToString("\n") { r ->
                "\"2026-01-01 00:0$r:00\",$r," + (1..18).joinToString(",") { c -> if (c == 3 && r == 2) "NAN" else "${r * c}" }
            })
        }
        val phone = Phone.start()
        phone.tap("我已阅读并同意隐私政策")
        phone.tap("同意并进入")
        phone.tap("本地数据")
        phone.tap("打开外部文件")
        phone.pick(csv)
        assertTrue(phone.waitFor("5 条记录 · 20 列"))
        assertTrue(phone.waitFor("文件缺少首行元信息"))
        assertTrue(csv.name in phone.texts())
        // only the columns in sight (and one either side) are composed; a sideways swipe brings the far ones
        assertTrue(phone.waitFor("V4"))
        assertFalse("V18" in phone.texts())
        val table = phone.host.nodes().first { it.config.contains(SemanticsProperties.HorizontalScrollAxisRange) }
        table.config[SemanticsActions.ScrollBy].action!!(10_000f, 0f)
        assertTrue(phone.waitFor("V18"))
        assertFalse("V1" in phone.texts())
        // V3 holds 3, NAN, 9, 12, 15: the broken cell stays out of the mean
        phone.tap("统计")
        assertTrue(phone.waitFor("9.750"))
        phone.close()
    }
}
