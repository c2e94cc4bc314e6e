package com.melvira.tdlogger.core.cloud

import android.content.Context
import java.io.File

/** 令牌缓存落在 filesDir/cloud-token.json（设置里「退出云端登录」删的就是它）。 */
class FileTokenStorage(private val file: File) : TokenStorage {
    constructor(context: Context) : this(File(context.filesDir, FILE_NAME))

    override fun load(): String? = file.takeIf { it.isFile }?.readText(Charsets.UTF_8)

    override fun save(text: String) {
        file.parentFile?.mkdirs()
        file.writeText(text, Charsets.UTF_8)
    }

    companion object {
        const val FILE_NAME = "cloud-token.json"
    }
}
