package com.melvira.tdlogger.core.download

/** 一列：键名、单位、存储顺序 key。 */
data class Column(val name: String, val unit: String, val storage: String)
