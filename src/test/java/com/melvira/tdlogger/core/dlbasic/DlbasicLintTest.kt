/*
 * Runs DlbasicEngine.lint on the main thread under Robolectric and checks that the bundled DL800
 * and DL300 templates pass and that single edits raise exactly one message each, given as line
 * number and text.
 */
package com.melvira.tdlogger.core.dlbasic

import android.os.Looper
import com.melvira.tdlogger.core.program.BasicTemplates
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The check kernel's rules (assets/dlbasic/lint.html), through DlbasicEngine. */
@RunWith(RobolectricTestRunner::class)
class DlbasicLintTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun lint(script: String): List<String> {
        // UNDISPATCHED starts the lint at once; any work it posts to the main looper runs only
        // when the looper is idled below.
        val job = GlobalScope.async(Dispatchers.Main, CoroutineStart.UNDISPATCHED) { DlbasicEngine.lint(context, script, "DL800") }
        // Idles the paused main looper up to 100 times, stopping early once the job is done.
        repeat(100) { if (!job.isCompleted) shadowOf(Looper.getMainLooper()).idle() }
        // getCompleted throws if the job still has not finished after those rounds.
        return job.getCompleted()!!.map { "${it.line}:${it.message}" }
    }

    @Test
    fun templatePassesAndEachRuleCatchesItsFault() {
        val template = BasicTemplates.body(context, "DL800")
        assertEquals(emptyList<String>(), lint(template))
        assertEquals(emptyList<String>(), lint(BasicTemplates.body(context, "DL300")))
        assertEquals(listOf("14:未知指令 Batery"), lint(template.replace("Battery(", "Batery(")))
        assertEquals(listOf("13:Scan 块没有结束（缺少 NextScan）"), lint(template.replace("  NextScan\n", "")))
        assertEquals(listOf("8:Average 需要 4 个参数，实际 3 个"), lint(template.replaceFirst("Average(1,", "Average(")))
        // A bare script with a Next that has no For must yield just that one message.
        assertTrue(lint("If x > 1 Then\nx = 2\nEndIf\nNext").single().contains("Next 没有对应的 For"))
    }
}
