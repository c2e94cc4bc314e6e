/*
 * Keeps the privacy policy version the user accepted in private SharedPreferences. accept stores
 * 3, reset removes the value, and isCurrent checks that the stored number is at least 3.
 */
package com.melvira.tdlogger.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 隐私政策同意结果的持久化。
 *
 * 存的是“接受过的版本号”而不是一个布尔值：接受的版本低于当前版本（3）即视为未同意。
 */
class ConsentStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("tdlogger.consent", Context.MODE_PRIVATE)

    /** 用户接受过政策的最高版本号；从没接受过则为 0。 */
    val acceptedVersion: Int get() = prefs.getInt(KEY_VERSION, 0)

    /** 接受的是不是当前版本。 */
    fun isCurrent(): Boolean = acceptedVersion >= 3

    fun accept() {
        // apply writes to disk in the background, but later reads through the same prefs object
        // see the new value at once.
        prefs.edit().putInt(KEY_VERSION, 3).apply()
    }

    /** 清除已接受的版本号。 */
    fun reset() {
        prefs.edit().remove(KEY_VERSION).apply()
    }

    private companion object {
        const val KEY_VERSION = "privacy_version"
    }
}
