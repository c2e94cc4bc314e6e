/*
 * Turns connectDevice into a one-argument callback. The constructor captures the permission
 * launcher, notice state, app container, coroutine scope, context and picker states. Each call
 * hands all of them, with the tapped device last, to connectDevice.
 */
package com.melvira.tdlogger.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.usb.UsbProbe
import com.melvira.tdlogger.data.DeviceEntry

import kotlinx.coroutines.CoroutineScope

/**
 * The picker, pending and connecting fields are shared MutableState, so any write that
 * connectDevice makes to them reaches the composition that built this handler.
 */
internal class ConnectDeviceHandler(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val connectingId: MutableState<String?>,
    private val onConnected: () -> Unit,
    private val context: Context,
    private val usbPickerFor: MutableState<Pair<DeviceEntry, List<UsbProbe>>?>,
    private val btPickerFor: MutableState<DeviceEntry?>,
    private val pendingBt: MutableState<DeviceEntry?>,
) : (DeviceEntry) -> Unit {
    /**
     * Arguments go by position, so this order must follow connectDevice's parameters.
     */
    override fun invoke(device: DeviceEntry) = connectDevice(
        permissionLauncher, notice, noticeOk, container, scope, connectingId, onConnected,
        context, usbPickerFor, btPickerFor, pendingBt, device,
    )
}
