/*
 * Keeps a firmware upgrade running by turning the app into a foreground service that shows an
 * ongoing progress notification. Callers use the companion object. start launches the service, and
 * onStartCommand creates the notification channel and posts the first notification with no known
 * progress. update re-posts a notification under the same ID, so it replaces the one on screen,
 * and stop ends the service. start, update and stop all wrap their platform calls in runCatching.
 * build makes the notification for both the service and update.
 */
package com.melvira.tdlogger.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.melvira.tdlogger.R

/**
 * 固件升级期间的前台保活：把升级流程提升为前台服务并持续显示进度通知，避免应用被系统回收。
 */
class FirmwareGuardService : Service() {

    // 必须启动前台通知；系统若拒绝则当场停掉服务，避免抛出异常
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        val started = runCatching {
            // -1 is outside 0..100, so build shows an indeterminate progress bar until update
            // reports real progress.
            startForeground(NOTIFICATION_ID, build(this, "正在准备…", -1))
            true
        }
        if (started.isFailure) stopSelf()
        // START_NOT_STICKY means the system does not recreate the service after killing it; only a
        // new start call brings it back.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureChannel() {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        // Returns early when the channel already exists, so repeated starts leave the existing
        // channel as it is.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "固件升级", NotificationManager.IMPORTANCE_LOW).apply {
                description = "升级采集器固件时显示进度，避免应用被系统回收"
                setShowBadge(false)
            }
        )
    }

    companion object {
        private const val CHANNEL_ID = "firmware_upgrade"
        /**
         * startForeground and update share this ID, which lets notify replace the foreground
         * notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 17990

        /** 启动前台服务，启动失败时静默忽略。 */
        fun start(context: Context) {
            val intent = Intent(context, FirmwareGuardService::class.java)
            runCatching {
                // From API 26, a service started with startForegroundService must call
                // startForeground soon after; onStartCommand does this.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }

        /** 更新通知文案与进度（progress 取 0..100；超出该范围表示不确定进度）。 */
        fun update(context: Context, text: String, progress: Int) {
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            runCatching { mgr.notify(NOTIFICATION_ID, build(context, text, progress)) }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, FirmwareGuardService::class.java)) }
        }

        private fun build(context: Context, text: String, progress: Int): Notification {
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_tab_device)
                .setContentTitle("正在升级采集器固件")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            // For example, 42 gives a determinate bar at 42/100, while 101 or -1 gives an
            // indeterminate bar.
            if (progress in 0..100) {
                builder.setProgress(100, progress, false)
            } else {
                builder.setProgress(0, 0, true)
            }
            return builder.build()
        }
    }
}
