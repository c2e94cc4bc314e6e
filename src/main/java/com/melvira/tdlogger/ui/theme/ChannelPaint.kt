package com.melvira.tdlogger.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The three colors a channel surface needs, picked for the active theme.
 *
 * - [bar]  strong channel color.
 * - [fill] pale or faint wash.
 * - [ink]  text/icon tint.
 */
data class ChannelPaint(
    val bar: Color,
    val fill: Color,
    val ink: Color,
)
