package com.melvira.tdlogger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun manifestApplicationStartsWithItsResources() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue("application is " + app.javaClass, app is TDLoggerApp)
        assertEquals("TDLogger", app.getString(R.string.app_name))
        assertEquals(R.style.Theme_TDLogger, app.applicationInfo.theme)
        assertEquals("1.21.85", app.packageManager.getPackageInfo(app.packageName, 0).versionName)
        // the container is built in onCreate: its stores answer
        assertTrue((app as TDLoggerApp).container.stations.stations.value.isEmpty())
    }
}
