/*
 * Installs AppLog and then creates the AppContainer when the application starts, before
 * MainActivity reads it.
 */
package com.melvira.tdlogger

import android.app.Application

class TDLoggerApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        com.melvira.tdlogger.core.log.AppLog.install(this)
        container = AppContainer(this)
    }
}
