package com.melvira.tdlogger.core.cloud

/**
 * Provides a Bearer token for an account, given its credentials.
 */
interface TokenProvider {
    /**
     * Suspending, so call from a coroutine. Returns the Bearer token for these credentials.
     */
    suspend fun token(username: String, password: String): String
}
