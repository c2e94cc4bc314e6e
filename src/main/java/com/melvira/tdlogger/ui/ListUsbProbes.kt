package com.melvira.tdlogger.ui

import android.content.Context
import com.melvira.tdlogger.core.usb.UsbDevices
import com.melvira.tdlogger.core.usb.UsbProbe

/** 枚举当前可用的 USB 串口候选。 */
fun listUsbProbes(context: Context): List<UsbProbe> = UsbDevices.list(context)
