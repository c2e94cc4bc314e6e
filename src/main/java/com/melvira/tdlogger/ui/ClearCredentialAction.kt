/*
 * Removes any saved cloud login credential, reloads the storage list, and tells the user whether
 * anything was removed.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.data.AppStorage

internal class ClearCredentialAction(private val context: Context, private val storage: MutableState<List<AppStorage.Item>>, private val notice: MutableState<String>, private val noticeOk: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        val cleared = AppStorage.clearCredential(context = context)
        refreshStorage(context, storage)
        // The message follows the boolean from clearCredential, but both cases are reported with
        // ok set to true, so an absent credential is not shown as an error.
        val text = if (cleared) {
            "云端登录凭据已清除，下次连云端要重新输账号密码"
        } else {
            "当前没有保存的云端凭据"
        }
        report(notice, noticeOk, text = text, ok = true)
    }
}
