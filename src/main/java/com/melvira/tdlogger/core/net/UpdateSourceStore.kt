/*
 * Holds the selected update source in Compose state backed by a private SharedPreferences file, so
 * readers of current recompose when it changes and the choice survives restarts.
 */
package com.melvira.tdlogger.core.net

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 更新源偏好：持久化到 SharedPreferences，重启沿用。默认 [UpdateSource.AUTO]。 */
class UpdateSourceStore(context: Context) {
    private val prefs = context.getSharedPreferences("tdlogger.settings", Context.MODE_PRIVATE)
    /** SharedPreferences 键。 */
    private companion object { const val KEY = "update_source" }
    /**
     * Read once at construction; a stored name that matches no entry yields AUTO.
     */
    var current by mutableStateOf(UpdateSource.of(prefs.getString(KEY, null)))
        private set

    fun select(source: UpdateSource) {
        // An unchanged selection is skipped, which avoids a redundant preference write.
        if (source == current) return
        current = source
        // apply writes to disk asynchronously; the in-memory state has already changed.
        prefs.edit().putString(KEY, source.name).apply()
    }
}
