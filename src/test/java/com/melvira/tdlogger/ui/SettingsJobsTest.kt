/*
 * Exercises each job of the settings overlay end to end through Phone. The jobs are app updates
 * from a local update server, the download folder, the app log, storage cleanup and declining the
 * consent. Each test starts its own phone, passes the consent, opens 设置 and taps as a user would.
 * Work that runs on other threads is awaited for up to 10 s per text. Results are checked on the
 * intents Robolectric recorded, on files in the app's directories and on the container's stores.
 * The phone is closed after every test, so each test must start one.
 */
package com.melvira.tdlogger.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.melvira.tdlogger.core.download.DownloadPaths
import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.core.net.UpdateSource
import com.melvira.tdlogger.core.update.ApkInstaller
import com.melvira.tdlogger.data.DownloadTarget
import com.melvira.tdlogger.host.Phone
import com.melvira.tdlogger.host.update.UpdateServer
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings overlay's jobs, from the start: each through the phone, as a user taps them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsJobsTest {
    /**
     * app and container are read through phone, so they only work once openSettings or Phone.start
     * has set it.
     */
    private lateinit var phone: Phone
    private val app get() = phone.activity.application
    private val container get() = (app as com.melvira.tdlogger.TDLoggerApp).container

    @After fun close() = phone.close()

    private fun openSettings() {
        phone = Phone.start()
        phone.tap("我已阅读并同意隐私政策")
        phone.tap("同意并进入")
        phone.tap("设置")
    }

    /** Waits (bounded) for [text] on screen: work on other threads needs real time. */
    private fun waitFor(text: String) = phone.waitFor(text, 10_000)

    /**
     * generateSequence stops at the first null. first() therefore returns the next started intent,
     * or throws NoSuchElementException when none is queued.
     */
    private fun started(): Intent = generateSequence { shadowOf(phone.activity).nextStartedActivity }.first()

    @Test
    fun updateFromTheChosenSourceDownloadsVerifiesAndInstalls() = UpdateServer().use { server ->
        System.setProperty("tdlogger.host.primary", "http://127.0.0.1:1")
        System.setProperty("tdlogger.host.fallback", server.url)
        openSettings()
        // Tapping 腾讯云 must switch the container's updateSource to TENCENT right away.
        phone.tap("腾讯云")
        assertEquals(UpdateSource.TENCENT, container.updateSource.current)
        phone.tap("检查更新")
        waitFor("有新版本 v1.22.0")
        assertTrue(phone.texts().contains("来源：腾讯云"))

        // no install permission yet: the unknown-sources page, then the installer once it is allowed
        phone.tap("下载并安装")
        // Pauses 100 ms at a time, up to 50 times, while nothing has been started. Peeking leaves
        // the intent in the queue.
        repeat(50) { if (shadowOf(phone.activity).peekNextStartedActivity() == null) phone.pause(100) }
        // First comes a request, for a result, to open the unknown-sources settings page.
        // answerPermissions(true) grants it, and the install intent follows.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(phone.activity).peekNextStartedActivityForResult().intent.action)
        phone.answerPermissions(true)
        val install = started()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK must be 162 bytes twice: as the file in ApkInstaller.downloadDir, and as read
        // through the install intent's content Uri.
        assertEquals(162L, File(ApkInstaller.downloadDir(app), "TDLogger-1.22.0.apk").length())
        app.contentResolver.openInputStream(install.data!!)!!.use { assertEquals(162, it.readBytes().size) }
    }

    @Test
    fun updateCheckTellsUpToDateServerDownAndABadDownload() {
        val root = Files.createTempDirectory("update").toFile()
        val info = File(root, "app/melvira/TDLogger.json").apply { parentFile.mkdirs() }
        File(root, "app/melvira/TDLogger-1.30.0.apk").writeText("not the file the list describes")
        // With only the tag 1.21.85 listed, the check reports 已是最新版本.
        info.writeText("""{"tag":"1.21.85"}""")
        UpdateServer(root).use { server ->
            server.useAsHosts()
            openSettings()
            phone.tap("检查更新")
            waitFor("已是最新版本 1.21.85")

            // apkSize 31 is the length of the text written as the APK. The download still ends in
            // 校验不通过, and the file must not be left in downloadDir.
            info.writeText("""{"tag":"1.30.0","apkUrl":"TDLogger-1.30.0.apk","apkSize":31,"apkSha256":"${"0".repeat(64)}"}""")
            phone.tap("检查更新")
            waitFor("有新版本 v1.30.0")
            phone.tap("下载并安装")
            waitFor("校验不通过")
            assertFalse(File(ApkInstaller.downloadDir(app), "TDLogger-1.30.0.apk").exists())
        }
        // This runs after the use block has closed the server, so neither host answers and both
        // are reported as giving no update info.
        phone.tap("检查更新")
        waitFor("两台服务器都没给出更新信息")
    }

    @Test
    fun downloadFolderChosenFilledOnceAndReset() {
        openSettings()
        // One CSV is placed in the internal download folder first, so the copy has exactly one
        // file to move, as 已另存 1 个文件 states.
        File(DownloadPaths.folder(app).apply { mkdirs() }, "TDL_Hour.csv").writeText("TIMESTAMP,RECORD\n")
        val folder = Files.createTempDirectory("picked").toFile()
        phone.tap("选择")
        phone.pick(folder)
        assertTrue(phone.texts().contains("另存一份到 ${folder.name}"))
        phone.tap("把已下载的文件复制过去")
        waitFor("已另存 1 个文件")
        assertEquals("TIMESTAMP,RECORD\n", File(folder, "TDL_Hour.csv").readText())
        // 改回内部 turns DownloadTarget off and goes back to internal storage only.
        phone.tap("改回内部")
        assertFalse(DownloadTarget.isEnabled(app))
        assertTrue(phone.texts().contains("只存应用内部目录"))
    }

    @Test
    fun appLogFiltersCopiesPacksAndClears() {
        openSettings()
        AppLog.error("测试", "采集器没有回应")
        phone.scrollTo("打包诊断信息并分享")
        // Only errors stay listed, so the startup record 软件启动 must leave both the list and the
        // exported text, while the logged error stays.
        phone.tap("只看错误")
        assertFalse(phone.texts().any { it.contains("软件启动") })
        phone.tap("导出日志")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("采集器没有回应"))
        assertFalse(clip.contains("软件启动"))

        phone.tap("打包诊断信息并分享")
        waitFor("诊断包已生成")
        val share = started()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("application/zip", share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)

        // The first 清空 asks for confirmation and the second, in the dialog, clears; AppLog.records
        // must then be empty.
        phone.tap("清空")
        phone.tap("清空")
        assertTrue(AppLog.records.value.isEmpty())
        waitFor("没有错误记录")
    }

    @Test
    fun storageClearsCacheDownloadsAndCloudLogin() {
        openSettings()
        // There is one file for each job: a cache file, a CSV in the download folder and
        // cloud-token.json in filesDir. Each is checked gone after its own tap.
        val cached = File(app.cacheDir, "tmp.bin").apply { writeText("x") }
        val csv = File(DownloadPaths.folder(app).apply { mkdirs() }, "TDL_Hour.csv").apply { writeText("a\n") }
        val token = File(app.filesDir, "cloud-token.json").apply { writeText("{}") }
        phone.scrollTo("退出云端登录")
        phone.tap("清理缓存")
        assertFalse(cached.exists())
        phone.tap("删除下载数据")
        // DANGER_CONFIRM_SECONDS plus 200 ms of real time passes before the confirm dialog's 删除 is
        // tapped.
        phone.pause(DANGER_CONFIRM_SECONDS * 1000L + 200)
        phone.tap("删除")
        assertFalse(csv.exists())
        waitFor("已删除 1 个文件")
        phone.tap("退出云端登录")
        assertFalse(token.exists())
        waitFor("云端登录凭据已清除")
    }

    @Test
    fun consentDeclineExitsAndThePolicyReadsFromSettings() {
        phone = Phone.start()
        // Declining and then choosing 退出 must finish the activity. That phone is closed, and
        // openSettings starts a new one for the policy check.
        phone.tap("不同意")
        phone.tap("退出")
        assertTrue(phone.activity.isFinishing)
        phone.close()

        openSettings()
        phone.scrollTo("查看完整隐私政策与第三方组件")
        phone.tap("查看完整隐私政策与第三方组件")
        waitFor("一、我们不做的事")
        // Going back from the policy must return to settings, which is recognised by its 软件更新
        // section.
        phone.back()
        assertTrue(phone.texts().contains("软件更新"))
    }
}
