package com.melvira.tdlogger.core.cloud

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 按账号缓存登录令牌：缓存里的令牌离过期还有 [TokenCache.SAFETY_MARGIN_MS] 以上就直接用，否则登录换新的并写回。
 */
class CachedTokenProvider(
    private val storage: TokenStorage,
    private val login: suspend (String, String) -> MelviraCloud.LoginResult = { u, p -> MelviraCloud.login(u, p) },
    private val now: () -> Long = System::currentTimeMillis,
) : TokenProvider {
    private val mutex = Mutex()

    override suspend fun token(username: String, password: String): String = mutex.withLock {
        val key = username.trim()
        val entries = TokenCache.parse(storage.load())
        entries[key]?.takeIf { TokenCache.isUsable(it, now()) }?.let { return it.token }
        val fresh = login(key, password)
        val entry = TokenEntry(fresh.token, TokenCache.expiresAt(now(), fresh.expireSeconds, fresh.token), key)
        // 写缓存失败不影响这次连接，下次再登录即可。
        runCatching { storage.save(TokenCache.render(entries + (key to entry))) }
        fresh.token
    }
}
