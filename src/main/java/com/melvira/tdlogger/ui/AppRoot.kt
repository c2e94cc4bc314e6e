/*
 * Shows a privacy consent screen until consent is stored, then runs a one-screen navigator whose
 * destination is a saved Route name. Screens never navigate themselves: each gets callbacks that
 * rewrite the route, set or clear the pending data file, or show the settings overlay. The
 * session's transport flow decides where some back buttons lead, and it moves the user off the
 * main screen when the connection drops. One ProgramTabMemory instance is passed to both the
 * program editor and the main screen, so both work on the same object.
 */
package com.melvira.tdlogger.ui

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melvira.tdlogger.AppContainer

@Composable
fun AppRoot(container: AppContainer) {
    // Seeded from the stored consent check. Accepting sets this flag, so the gate opens without
    // checking storage again.
    var consented by rememberSaveable { mutableStateOf(container.consent.isCurrent()) }
    if (!consented) {
        // The cast is null when the context is not an Activity, and then declining does nothing.
        val activity = LocalContext.current as? Activity
        PrivacyConsentScreen(
            onAccept = {
                container.consent.accept()
                consented = true
            },
            onDecline = { activity?.finishAffinity() }
        )
        // Returning early keeps the navigation state below from being created until consent is
        // given.
        return
    }

    // Kept as the enum name rather than the enum so that it can be saved; currentRoute maps it
    // back.
    var route by rememberSaveable { mutableStateOf(Route.Stations.name) }
    val transport by container.session.transport.collectAsState()
    val programTabMemory = remember { ProgramTabMemory() }
    var settingsVisible by rememberSaveable { mutableStateOf(false) }
    // Set to a file name only when the main screen opens the data files; the stations list clears
    // it.
    var pendingDataFile by rememberSaveable { mutableStateOf<String?>(null) }

    // Leave the main screen once the connection is gone.
    LaunchedEffect(transport) {
        // If the connection is lost on Main, the route resets to Stations. On any other route, a
        // null transport leaves the route alone.
        if (currentRoute(route) == Route.Main && transport == null) {
            route = Route.Stations.name
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        AdaptiveFrame {
            Box(modifier = Modifier.fillMaxSize()) {
            when (currentRoute(route)) {
                Route.Stations -> StationsScreen(
                    container = container,
                    onAddStation = { route = Route.AddDevice.name },
                    onOpenStation = { route = Route.Main.name },
                    onOpenFirmware = { route = Route.Firmware.name },
                    onOpenProgram = { route = Route.Program.name },
                    onOpenSerial = { route = Route.Serial.name },
                    onOpenLocalData = {
                        pendingDataFile = null
                        route = Route.DataFiles.name
                    },
                    onOpenSettings = { settingsVisible = true }
                )
                Route.Firmware -> FirmwareScreen(container, onBack = { route = Route.Stations.name })
                // Back returns to Main while a connection exists, and to the stations list
                // otherwise.
                Route.DataFiles -> DataFileScreen(
                    pendingFileName = pendingDataFile,
                    onBack = {
                        pendingDataFile = null
                        route = if (transport != null) Route.Main.name else Route.Stations.name
                    }
                )
                // Backing out disconnects the session before returning, so it does not stay
                // connected after this screen is left.
                Route.AddDevice -> ConnectScreen(
                    container = container,
                    onBack = {
                        container.session.disconnect()
                        route = Route.Stations.name
                    },
                    onConnected = { route = Route.Main.name }
                )
                Route.Program -> ProgramEditorScreen(
                    container = container,
                    memory = programTabMemory,
                    onBack = { route = if (transport != null) Route.Main.name else Route.Stations.name }
                )
                Route.Serial -> SerialConsoleScreen(onBack = { route = Route.Stations.name })
                Route.Main -> MainScreen(
                    container = container,
                    programMemory = programTabMemory,
                    onExit = { route = Route.Stations.name },
                    onSettings = { settingsVisible = true },
                    onFirmware = { route = Route.Firmware.name },
                    onDataFiles = {
                        pendingDataFile = it
                        route = Route.DataFiles.name
                    }
                )
            }

            // Drawn after the route's screen in the same Box, so it covers whichever screen is
            // current, and closing it keeps the route.
            if (settingsVisible) {
                SettingsScreen(container, onBack = { settingsVisible = false })
            }
            }
        }
    }
}

// Unknown saved route names fall back to the stations list.
private fun currentRoute(route: String): Route =
    Route.entries.firstOrNull { it.name == route } ?: Route.Stations
