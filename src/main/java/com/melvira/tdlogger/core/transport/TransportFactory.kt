/*
 * Defines how a Transport is built for a LinkTarget, given a Context and a TokenProvider.
 */
package com.melvira.tdlogger.core.transport

import android.content.Context
import com.melvira.tdlogger.core.cloud.TokenProvider

/** 根据 [LinkTarget] 构造对应的 [Transport] 实现。 */
interface TransportFactory {
    fun create(context: Context, target: LinkTarget, tokens: TokenProvider): Transport
}
