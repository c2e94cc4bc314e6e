/*
 * Against a local UpdateServer, checks that UpdateChecker finds a newer release, downloads its APK
 * with the expected size and hash, that ApkInstaller starts a package-install view intent, and
 * that the same version then reports up to date.
 */
package com.melvira.tdlogger.core.update

import android.content.Intent
import com.melvira.tdlogger.core.AppInfo
import com.melvira.tdlogger.host.update.UpdateServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    @Test
    fun checksDownloadsAndInstalls() = runBlocking {
        UpdateServer().use { server ->
            server.useAsHosts()
            val app = RuntimeEnvironment.getApplication()
            val info = AppInfo.load(app)
            // The cast fails the test if check() returns anything other than Newer.
            val newer = UpdateChecker(info.appName, info.versionName, owner = info.updateOwner).check() as UpdateOutcome.Newer
            assertEquals("1.22.0", newer.tag)
            assertEquals(server.url, newer.sourceHost)

            val file = File(ApkInstaller.downloadDir(app), "TDLogger-${newer.tag}.apk")
            // The download gets the size and SHA-256 from the check result; the progress callback
            // is ignored.
            UpdateChecker.download(newer.apkUrl, file, newer.apkSize, newer.apkSha256) { _, _ -> }
            assertEquals(newer.apkSize, file.length())
            ApkInstaller.install(app, file)
            // Robolectric's shadow records the activity intent that install started.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)

            // Once the app's own version equals the release tag, the result is UpToDate.
            assertEquals(UpdateOutcome.UpToDate("1.22.0"), UpdateChecker(info.appName, "1.22.0", owner = info.updateOwner).check())
        }
    }
}
