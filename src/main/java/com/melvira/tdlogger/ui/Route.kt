/*
 * Enumerates the screens the app can navigate between.
 */
package com.melvira.tdlogger.ui

internal enum class Route { Stations, AddDevice, Main, Firmware, DataFiles, Program, Serial }
