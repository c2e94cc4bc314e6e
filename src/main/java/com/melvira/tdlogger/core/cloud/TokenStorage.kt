package com.melvira.tdlogger.core.cloud

import java.io.IOException

/**
 * Persistence seam for the token cache.
 */
interface TokenStorage {
    /** The raw cache JSON, or null when no cache exists yet. */
    fun load(): String?

    /** Persist the raw cache JSON. */
    @Throws(IOException::class)
    fun save(text: String)
}
