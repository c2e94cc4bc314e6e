package com.melvira.tdlogger.host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
@RunWith(RobolectricTestRunner::class)
class PhoneLauncher {
    @Test fun run() {
        println("APP " + RuntimeEnvironment.getApplication().javaClass + " " + RuntimeEnvironment.getApplication().getString(com.melvira.tdlogger.R.string.app_name))
        println("READ " + System.`in`.bufferedReader().readLine())
    }
}
