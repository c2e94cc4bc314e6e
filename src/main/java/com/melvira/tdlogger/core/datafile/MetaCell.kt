package com.melvira.tdlogger.core.datafile

/** 首行元信息里的一格："键:值"。 */
data class MetaCell(val key: String, val value: String)
