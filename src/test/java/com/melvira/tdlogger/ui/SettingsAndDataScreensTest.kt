/*
 * Composes the settings screen and the downloaded-data screen on their own, each on a bare
 * activity, with the application's real container. Their effects are checked through Robolectric's
 * activity shadows and through the stores and files behind the screens. Config export shows up as
 * a chooser intent, and import as an open-document request that the test answers with a prepared
 * file. A CSV placed in the download folder is opened first as a table, then as column statistics.
 */
package com.melvira.tdlogger.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.melvira.tdlogger.TDLoggerApp
import com.melvira.tdlogger.core.download.DownloadPaths
import com.melvira.tdlogger.ui.theme.TDLoggerTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings overlay and the local data screen, driven through their own taps. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndDataScreensTest {
    /**
     * This is the application's own container, so the stations and files written in a test are the
     * ones the composed screens read.
     */
    private val app = RuntimeEnvironment.getApplication() as TDLoggerApp

    /**
     * Each call builds a new activity and sets the content inside the app theme. It then advances
     * 100 ms of frames so that the first composition is on screen before any lookup.
     */
    private fun show(content: @Composable () -> Unit): Pair<ComponentActivity, ComposeHost> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { TDLoggerTheme { content() } }
        val host = ComposeHost.of(activity)!!
        host.advance(100)
        return activity to host
    }

    @Test
    fun configExportSharesJsonAndImportMergesAfterConfirm() {
        val stations = app.container.stations
        // The station is exported to JSON and then deleted, so the import has something to bring
        // back. Afterwards the list must be exactly [北坡站].
        val station = stations.addStation("北坡站")!!
        val exported = File(app.cacheDir, "in.json").apply { writeText(stations.exportJson()) }
        stations.deleteStation(station.id)
        val (activity, host) = show { SettingsScreen(app.container) {} }

        host.click(host.onText("导出配置"))
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("application/json", share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)

        host.click(host.onText("导入配置"))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Robolectric delivers the file's Uri as the result of the open-document request. The
        // import then waits until the 导入 confirm is tapped.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        host.advance(200)
        host.click(host.onText("导入"))
        host.advance(100)
        assertEquals(listOf("北坡站"), stations.stations.value.map { it.name })
        assertNotNull(host.findText("已导入", substring = true))
    }

    @Test
    fun downloadedCsvOpensAsTableAndColumnStats() {
        File(DownloadPaths.folder(app).apply { mkdirs() }, "TDL_Hour.csv").writeText(
            "TIMESTAMP,RECORD,AirT\n\"2025-01-01 00:00:00\",1,12.5\n\"2025-01-01 01:00:00\",2,13.5\n",
        )
        val (_, host) = show { DataFileScreen(null) {} }
        // The file is listed as TDL_Hour, without its .csv ending.
        host.click(host.onText("TDL_Hour"))
        // the file is read off the main thread: let real time pass too
        repeat(100) { if (host.findText("13.5") == null) { Thread.sleep(50); host.advance(50) } }
        assertNotNull(host.findText("13.5"))
        host.click(host.onText("统计"))
        // The wait is at most 100 rounds of a 50 ms sleep plus 50 ms of frames, about 5 s. If the
        // text never shows, the assert that follows fails.
        repeat(100) { if (host.findText("AirT") == null) { Thread.sleep(50); host.advance(50) } }
        assertNotNull(host.findText("AirT"))
        // 13 is matched as a substring, so any statistic starting with 13 passes; for example, the
        // mean of 12.5 and 13.5 is 13.
        assertNotNull(host.findText("13", substring = true))
    }
}
