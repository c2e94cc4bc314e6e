/*
 * Gives each main-screen tab its Chinese label and drawable resource id; each entry's ordinal
 * follows its declaration order.
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.R

/** 主界面标签页。顺序：设备 / 数据 / 程序 / 文件 / 终端。 */
internal enum class MainTab(val label: String, @androidx.annotation.DrawableRes val icon: Int) {
    Device("设备", R.drawable.ic_tab_device),
    Data("数据", R.drawable.ic_tab_data),
    Program("程序", R.drawable.ic_tab_program),
    Files("文件", R.drawable.ic_tab_files),
    Terminal("终端", R.drawable.ic_tab_terminal),
}
