/*
 * Hosts the Compose UI. On create it takes the container built by TDLoggerApp and renders AppRoot
 * inside the app theme, so every activity instance shares that one container.
 */
package com.melvira.tdlogger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.melvira.tdlogger.ui.AppRoot
import com.melvira.tdlogger.ui.theme.TDLoggerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as TDLoggerApp).container
        setContent {
            TDLoggerTheme {
                AppRoot(container)
            }
        }
    }
}
