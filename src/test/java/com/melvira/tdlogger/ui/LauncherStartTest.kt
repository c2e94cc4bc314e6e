package com.melvira.tdlogger.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import com.melvira.tdlogger.TDLoggerApp
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The launcher's start: consent first (with the bundled policy readable), then the stations screen. */
@RunWith(RobolectricTestRunner::class)
class LauncherStartTest {
    @Test
    fun consentThenStations() {
        // The activity the launcher starts: the manifest's MAIN/LAUNCHER entry (MainActivity).
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        val activityClass = Class.forName(launch.component!!.className).asSubclass(ComponentActivity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val host = ComposeHost.of(activity) ?: error("MainActivity set no content")
        host.render()
        assertNull("stations before consent", host.findText("串口调试"))

        // The policy opens from the consent page and shows the asset's text, then back returns.
        host.click(host.onText("阅读完整隐私政策"))
        assertNotNull(host.findText("一、我们不做的事"))
        @Suppress("DEPRECATION") activity.onBackPressed()
        host.render()

        host.click(host.onText("我已阅读并同意隐私政策"))
        host.click(host.onText("同意并进入"))
        host.render()
        assertNotNull(host.findText("串口调试"))
        assertNotNull(host.findText("通讯录还没有站点", substring = true))
        assertTrue((app as TDLoggerApp).container.consent.isCurrent())
    }
}
