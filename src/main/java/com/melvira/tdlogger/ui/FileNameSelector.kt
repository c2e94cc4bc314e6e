package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.CollectorClient

/** 以文件名作为列表项的 key。 */
internal val FileNameSelector = { f: CollectorClient.FileInfo -> f.name }
