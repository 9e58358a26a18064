/*
 * Runs as a started foreground service, driven by the companion's start and stop calls. Each start
 * delivery rebuilds the same notification and posts it under one fixed ID, so repeated starts
 * replace the notification rather than stack copies.
 */
package com.example.bluechat.im

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.bluechat.R
import com.example.bluechat.notification.NotificationHelper

/**
 * 常驻前台服务：在静音的常驻渠道上显示一条通知，让进程在后台保持存活，以便及时收到消息和来电。
 */
class ImKeepAliveService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 0x1B1E

        fun start(context: Context) {
            // Starting a foreground service can be refused (e.g. from the background); that only logs.
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, ImKeepAliveService::class.java))
            }.onFailure { Log.w("ImKeepAliveService", "start failed", it) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ImKeepAliveService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The keep-alive channel must exist before a notification is posted on it, so it is set up
        // on every start delivery.
        NotificationHelper.initKeepAliveOnly(this)
        val notification = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_KEEPALIVE)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("正在后台接收消息和来电")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // From Android Q the foreground call takes a service type, here data sync; earlier
        // versions have no such parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again, possibly with a null intent. This method never reads the intent.
        return START_STICKY
    }
}
