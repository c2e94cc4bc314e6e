package com.melvira.tdlogger.core.download

import java.io.File

/** 落盘结果。[file] 为写好的文件；失败时 [ok]=false、[error] 为原因。[note] 为附加说明。 */
data class WriteResult(
    val ok: Boolean,
    val file: File? = null,
    val note: String? = null,
    val error: String? = null
)
