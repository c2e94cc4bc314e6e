/*
 * Drives the program editor through Phone in two ways. The first test works offline, from the
 * stations screen, on a template program. The second uses the Program tab of a session connected
 * to the simulated logger over loopback TCP. Each test gets its own server, phone and temp folder
 * for picked files, and the phone is closed before the server.
 */
package com.melvira.tdlogger.ui

import android.content.ClipboardManager
import android.content.Context
import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.logger.LoggerTcpHost
import com.melvira.tdlogger.host.logger.SimLogger
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The program editor from the start: offline from the stations screen, and as the Program tab connected to the simulated logger. */
@RunWith(RobolectricTestRunner::class)
class ProgramTabTest {
    private val sim = LoggerTcpHost(SimLogger(), 0)
    private val phone = Phone.start()
    private val dir = Files.createTempDirectory("program").toFile()

    @After fun close() { phone.close(); sim.close() }

    /**
     * The editor is found as the first on-screen text containing EndProg, so the program must
     * still hold that word when this is called.
     */
    private fun editorText() = phone.texts().first { it.contains("EndProg") }

    @Test
    fun editsChecksAndClosesATemplateProgram() {
        phone.tap("我已阅读并同意隐私政策")
        phone.tap("同意并进入")
        phone.tap("程序编辑")
        phone.tap("新建文档")
        phone.waitFor("CallTable Table10Min")
        phone.tap("检查")
        phone.waitFor("检查通过")

        phone.tap("指令")
        phone.waitFor("Alias")
        phone.tap("Alias")
        phone.waitFor("已插入 Alias")
        phone.tap("关闭")
        // Alias goes in at the very start of the program, ahead of the template's first comment
        // line.
        assertTrue(editorText().startsWith("Alias'DL800 示例程序"))

        phone.tap("更多")
        phone.tap("复制全部")
        val clip = phone.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clip.primaryClip!!.getItemAt(0).text.startsWith("Alias'DL800 示例程序"))

        phone.type("EndProg", "Foo(1)\nScan(5,Sec)\nBattery(V)")
        phone.tap("检查")
        phone.waitFor("第 1 行：未知指令 Foo")
        phone.waitFor("第 2 行：Scan 块没有结束（缺少 NextScan）")
        phone.tap("参数")
        // The 参数 panel lists the first parameter of Battery(V): Dest = V.
        phone.waitFor("1. Dest = V")
        phone.tap("关闭")

        phone.tap("禅模式")
        assertFalse(phone.texts().contains("检查") || phone.texts().contains("程序编辑"))
        phone.tap("退出")
        phone.waitFor("程序编辑")
        phone.tap("更多")
        phone.tap("关闭")
        // The second 关闭 hits unsaved edits and brings up a confirm dialog. That dialog's own 关闭
        // discards the edits, so Foo(1) leaves the screen.
        phone.pause(400)
        phone.waitFor("关闭未保存的程序？")
        phone.tap("关闭")
        phone.waitFor("Foo(1)", present = false)
    }

    @Test
    fun readsSavesSendsAndOpensPrograms() {
        phone.enterAndConnect(sim.port)
        phone.tap("程序")
        phone.pause(1500)
        phone.tap("读取当前程序")
        phone.waitFor("已读取 Main.DL8")
        val saved = File(dir, "Sent.DL8")
        phone.tap("保存")
        // pick answers the save dialog with this file. The saved text must contain the read
        // program's CallTable Minute.
        phone.pick(saved)
        phone.waitFor("已保存为")
        assertTrue(saved.readText().contains("CallTable Minute"))

        phone.tap("编译保存发送")
        phone.waitFor("写入采集器（")
        phone.type("采集器上的文件名", "Sent.DL8")
        // DANGER_CONFIRM_SECONDS of real time, plus 200 ms, passes before 写入采集器 is tapped.
        phone.pause(DANGER_CONFIRM_SECONDS * 1000L + 200)
        phone.tap("写入采集器")
        phone.waitFor("已写入 Sent.DL8", ms = 20_000)

        val local = File(dir, "Local.DL8").apply { writeText("BeginProg\nEndProg\n") }
        phone.tap("打开")
        phone.pick(local)
        // Opening a local file shows a prompt beginning with 写入「. After cancelling it, the opened
        // text stays in the editor.
        phone.waitFor("写入「")
        phone.tap("取消")
        assertTrue(editorText().startsWith("BeginProg"))

        phone.tap("文件")
        // The Files tab must then list Sent.DL8, the file written to the logger above.
        phone.waitFor("Sent.DL8")
    }
}
