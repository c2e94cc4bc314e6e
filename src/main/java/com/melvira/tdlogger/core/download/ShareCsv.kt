package com.melvira.tdlogger.core.download

import android.content.Context
import com.melvira.tdlogger.core.share.shareFile
import java.io.File

/** 用系统分享面板发出一份下载的 CSV。 */
fun shareCsv(context: Context, file: File) = shareFile(context, file, "text/csv", "分享 ${file.name}")
