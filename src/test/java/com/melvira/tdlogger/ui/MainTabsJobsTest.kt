/*
 * Drives the main screen's data, files and program tabs through Compose semantics, against a
 * simulated logger served over loopback TCP. Each test first connects the app container to that
 * server and only then composes MainScreen on a bare activity. It then taps nodes by their text
 * and polls for the replies, which arrive on other threads. After each test the screen, the
 * session and the server are closed, in that order.
 */
package com.melvira.tdlogger.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.connectTo
import com.melvira.tdlogger.core.download.DownloadPaths
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import com.melvira.tdlogger.ui.theme.TDLoggerTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The main screen's tabs doing their jobs against the simulated logger, tapped like a user would. */
@RunWith(RobolectricTestRunner::class)
class MainTabsJobsTest {
    /**
     * The logger is served on port 0, so the host takes a free port, which is read back through
     * tcp.port when connecting.
     */
    private val logger = SimLogger()
    private val tcp = LoggerTcpHost(logger, 0)
    /**
     * A bare ComponentActivity hosts MainScreen directly, so the launcher's consent is never
     * shown. The container is built on this activity rather than taken from the application.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val app = AppContainer(activity)
    private lateinit var screen: ComposeHost

    @Before
    fun open() {
        // runBlocking holds the test thread until connectTo returns, so the tabs are composed on a
        // session that is already connected.
        runBlocking { app.connectTo(LinkTarget(LinkKind.DEBUG_TCP, "sim", "127.0.0.1", tcp.port)) }
        activity.setContent { TDLoggerTheme { MainScreen(app, ProgramTabMemory(), {}, {}, {}, {}) } }
        screen = ComposeHost.of(activity)!!
    }

    @After
    fun close() {
        screen.close()
        app.session.disconnect()
        tcp.close()
    }

    /** Renders frames until a node shows [text] (the link answers on other threads). */
    private fun await(text: String, substring: Boolean = true): SemanticsNode {
        // Each round renders 50 ms of frames, tries findText and then sleeps 20 ms of real time.
        // Once 20 s of wall clock have passed, onText is called on every further round.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            screen.render(50)
            screen.findText(text, substring)?.let { return it }
            if (System.currentTimeMillis() > end) screen.onText(text, substring)
            Thread.sleep(20)
        }
    }

    /** Taps the node and lets page scrolls, menus and dialogs settle. */
    private fun tap(text: String, substring: Boolean = false) {
        // The node is looked up through await, so a tap also waits for text that is still loading.
        // Here substring defaults to false, unlike in await, so labels must match in full.
        screen.click(await(text, substring))
        screen.advance(500)
    }

    /**
     * Finds a text field by its current contents, such as the SetPoint dialog's field holding 25.
     * first throws when no editable node holds exactly that value.
     */
    private fun field(value: String): SemanticsNode =
        screen.nodes().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == value }

    @Test
    fun dataTabSetsAPublicVariableAndShowsTheLatestRecord() {
        tap("数据")
        tap("SetPoint", substring = true)
        await("设置 SetPoint")
        // The value is set through the SetText semantics action, which replaces 25 with 30 without
        // a keyboard.
        field("25").config[SemanticsActions.SetText].action!!(androidx.compose.ui.text.AnnotatedString("30"))
        tap("确定")
        // The status line and then the variable's own row both have to show the new value 30.
        await("已设置 SetPoint = 30")
        await("SetPoint 30")

        // The table picker is found as the field currently showing public; choosing Minute then
        // shows that table's latest record.
        screen.click(field("public"))
        tap("Minute")
        await("最新一条 ·")
        tap("表格")
        await("RECORD")
        await("AirT(AirT_Avg degC)")
    }

    @Test
    fun filesTabViewsAFileAndDownloadsTablesToCsv() {
        tap("文件")
        await("Main.DL8")
        tap("查看")
        await("Public BattV, PTemp, SetPoint, Mode")
        tap("关闭")
        tap("下载数据")
        await("Minute")
        tap("全选")
        tap("开始下载")
        await("打开")
        // The result is checked on disk: some file in DownloadPaths.folder must end with
        // _Minute.csv. The assert message lists the names that were found.
        val csv = DownloadPaths.folder(activity).listFiles().orEmpty().map { it.name }
        assertTrue(csv.toString(), csv.any { it.endsWith("_Minute.csv") })
    }

    @Test
    fun programTabReadsTheCurrentProgramAndMakesOneFromTheTemplate() {
        tap("程序")
        tap("读取当前程序")
        await("已读取 Main.DL8")
        await("Public BattV, PTemp, SetPoint, Mode")
        // The new-document control is found by a content description containing 新建文档, not by its
        // text.
        screen.click(screen.nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("新建文档") == true })
        await("已按 DL800 模板新建")
    }
}
