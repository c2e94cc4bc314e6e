package com.melvira.tdlogger.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.data.DeviceChannel

/**
 * Named colors for the colored channel surfaces, one identity per channel.
 *
 * These are hex literals, not part of [LightColors]/[DarkColors]; [paint]
 * picks the light or dark set.
 */
enum class ChannelTone(
    val base: Color,    // strong bar color (light theme)
    val fill: Color,    // pale wash (light theme)
    val ink: Color,     // text/icon tint (light theme)
    val bright: Color,  // accent on a dark surface — dark theme uses this directly
) {
    /** USB. */
    USB(
        base = Color(0xFF0F6E56),
        fill = Color(0xFFE1F5EE),
        ink = Color(0xFF085041),
        bright = Color(0xFF5DCAA5),
    ),

    /** Bluetooth. */
    BT(Color(0xFF185FA5), Color(0xFFE6F1FB), Color(0xFF0C447C), Color(0xFF87B9E8)),

    /** MQTT. */
    MQTT(Color(0xFF534AB7), Color(0xFFEEEDFE), Color(0xFF3C3489), Color(0xFFB3A9F2)),

    /** Debug TCP link. */
    DEBUG(Color(0xFF888780), Color(0xFFF1EFE8), Color(0xFF444441), Color(0xFFB4B2AB)),
    /**
     * The semicolon ends the entry list; Kotlin requires it because the enum body declares members
     * after the entries.
     */
    ;

    companion object {
        /**
         * No else branch: this when is exhaustive over LinkKind, so a new link kind fails to
         * compile until it is mapped here.
         */
        fun of(kind: LinkKind): ChannelTone = when (kind) {
            LinkKind.USB -> USB
            LinkKind.BT_BLE -> BT
            LinkKind.MQTT -> MQTT
            // DEBUG is reachable only through this overload.
            LinkKind.DEBUG_TCP -> DEBUG
        }

        /** Tone for a [DeviceChannel]; there is no DEBUG channel. */
        fun of(channel: DeviceChannel): ChannelTone = when (channel) {
            // Same exhaustive rule for DeviceChannel, which has no debug member to map.
            DeviceChannel.USB -> USB
            DeviceChannel.BT -> BT
            DeviceChannel.MQTT -> MQTT
        }
    }
}

/**
 * Resolve [this] tone for the active theme. Light serves the literal tones;
 * dark serves the bright accent plus a faint tinted wash.
 *
 * Composable because it branches on [isSystemInDarkTheme].
 */
@Composable
fun ChannelTone.paint(): ChannelPaint =
    if (isSystemInDarkTheme()) ChannelPaint(
        bar = bright,
        fill = bright.copy(alpha = 0.18f), // faint tinted wash over the dark surface
        ink = bright,
    ) else ChannelPaint(bar = base, fill = fill, ink = ink)
