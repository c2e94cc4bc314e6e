/*
 * A no-argument click handler that captures one option and the menu-open flag shared with its
 * caller.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class ColWidthOptionClick(private val onMode: (Int) -> Unit, private val option: Int,
                                   private val menu: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        // 选中后先收起菜单，再回传所选模式
        menu.value = false
        onMode(option)
    }
}
