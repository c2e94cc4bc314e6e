/*
 * Builds a list key by appending the name to the decimal index; for example, index 3 and name
 * "temp" give "3temp".
 */
package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.CollectorClient

internal object PublicVarKey : (CollectorClient.PublicVar) -> String {
    override fun invoke(it: CollectorClient.PublicVar): String =
        it.index.toString() + it.name
}
