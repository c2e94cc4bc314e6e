package com.melvira.tdlogger.ui

/** 导入候选：来源名、文本内容与建议的文件名。 */
internal data class ImportCandidate(val sourceName: String, val text: String, val suggestedName: String)
