/*
 * Checks that CachedTokenProvider keeps a login token in a file and reuses it, both within one
 * provider and across a new provider on the same file. The login lambda counts its calls and the
 * clock lambda reads the mutable now, so the test moves time forward by hand.
 */
package com.melvira.tdlogger.core.cloud

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CachedTokenProviderTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun aCachedTokenIsReusedAndAnExpiredOneRenewed() = runBlocking {
        var now = 1_800_000_000_000L
        var logins = 0
        val file = File(dir.root, FileTokenStorage.FILE_NAME)
        val tokens = CachedTokenProvider(FileTokenStorage(file), { _, _ -> logins++; MelviraCloud.LoginResult("token$logins", 3600) }, { now })
        assertEquals("token1", tokens.token(" demo ", "pw"))
        now += 50 * 60_000
        // a new provider reads the same file: the sign-in survives the app's restart
        assertEquals("token1", CachedTokenProvider(FileTokenStorage(file), { _, _ -> error("no login expected") }, { now }).token("demo", "pw"))
        // At 56 minutes the token, reported with a lifetime of 3600, is still expected to be
        // renewed, so the provider replaces it before that lifetime has fully run.
        now += 6 * 60_000
        assertEquals("token2", tokens.token("demo", "pw"))
        assertEquals(2, logins)
    }
}
