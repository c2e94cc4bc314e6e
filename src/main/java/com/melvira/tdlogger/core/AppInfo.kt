/*
 * Collects a snapshot of app build and device details for display. load reads the package install
 * times, BuildConfig values, Build fields and default locales into one instance, and the instance
 * formats them. A failed package lookup leaves both times at 0, which the text helpers show as
 * unknown.
 */
package com.melvira.tdlogger.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.LocaleList
import com.melvira.tdlogger.BuildConfig

/**
 * 应用与设备的版本快照。
 */
data class AppInfo(
    val versionName: String,
    val versionCode: Long,
    val isDebug: Boolean,
    val packageId: String,
    val installedAt: Long,       // lastUpdateTime（ms）
    val firstInstalledAt: Long,  // firstInstallTime（ms）
    val deviceModel: String,
    val androidRelease: String,
    val sdkInt: Int,
    val locales: String,
) {
    val buildType: String get() = if (isDebug) "测试版（debug）" else "正式版"

    /** 更新服务器上本应用的名字与归属：更新信息在 `app/<updateOwner>/<appName>.json`。 */
    val appName: String get() = "TDLogger"
    val updateOwner: String get() = "melvira"

    fun installedText(): String = formatTime(installedAt)
    fun firstInstalledText(): String = formatTime(firstInstalledAt)

    /**
     * Any non-positive time, including the 0 left by a failed lookup, renders as the unknown
     * label; any other millisecond value prints as yyyy-MM-dd HH:mm in the China locale.
     */
    private fun formatTime(at: Long): String =
        if (at <= 0) "未知" else java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA)
            .format(java.util.Date(at))

    companion object {
        fun load(context: Context): AppInfo {
            val pm = context.packageManager
            var installedAt = 0L; var firstInstalledAt = 0L
            runCatching {
                // The PackageInfoFlags overload exists from API 33; older releases use the
                // deprecated int-flag call.
                val pi = if (Build.VERSION.SDK_INT >= 33)
                    pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
                else @Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, 0)
                installedAt = pi.lastUpdateTime
                firstInstalledAt = pi.firstInstallTime
            }
            val lc = LocaleList.getDefault()
            // Joins every locale in the default list; for example, two entries become "zh_CN,
            // en_US".
            val locales = (0 until lc.size()).joinToString(", ") { lc[it].toString() }
            // trim removes the space left at the edge when the manufacturer or model is empty.
            return AppInfo(
                versionName = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE.toLong(),
                isDebug = BuildConfig.DEBUG,
                packageId = BuildConfig.APPLICATION_ID,
                installedAt = installedAt,
                firstInstalledAt = firstInstalledAt,
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                androidRelease = Build.VERSION.RELEASE ?: "?",
                sdkInt = Build.VERSION.SDK_INT,
                locales = locales,
            )
        }
    }
}
