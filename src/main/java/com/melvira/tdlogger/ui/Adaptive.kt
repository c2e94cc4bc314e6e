/*
 * Limits content width on very wide screens. AdaptiveFrame reads the available width through
 * BoxWithConstraints and asks contentMaxWidth whether to cap it. It then either fills the whole
 * space or centres a fixed-width column at the top.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val CONTENT_MAX: Dp = 1200.dp
private val CONTENT_BREAKPOINT: Dp = 1600.dp

/**
 * null means no cap. Because the comparison is strict, 1599dp gives null and exactly 1600dp gives
 * 1200dp.
 */
fun contentMaxWidth(width: Dp): Dp? = if (width < CONTENT_BREAKPOINT) null else CONTENT_MAX

/** 自适应外壳：宽度不足 1600dp 时全宽铺满；更宽的大屏内容限宽 1200dp 并居中。 */
@Composable
fun AdaptiveFrame(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val max = contentMaxWidth(maxWidth)
        if (max == null) Box(Modifier.fillMaxSize()) { content() }
        else Box(Modifier.width(max).fillMaxHeight().align(Alignment.TopCenter)) { content() }
    }
}
