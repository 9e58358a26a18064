/*
 * Plays the incoming-call alert, a looping ringtone and/or repeating vibration chosen by a
 * per-user alert mode in shared preferences. start runs only in the main process and only when
 * nothing is already playing, then schedules an automatic stop after 40 seconds on the main
 * looper. start, stop and isActive are synchronized on the object and share the player and
 * vibrator fields, whose non-null values mark an alert as active.
 */
package com.example.bluechat.im

import android.app.Application
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import io.openim.android.sdk.OpenIMClient
import java.io.File

object CallRingtone {
    private const val TAG = "CallRingtone"

    const val MODE_BOTH = "both"
    const val MODE_SOUND = "sound"
    const val MODE_VIBRATE = "vibrate"

    private const val KEY_ALERT_MODE = "call_alert_mode"
    private const val MAX_RING_MS = 40_000L

    private val autoStopHandler = Handler(Looper.getMainLooper())
    private val autoStopRunnable = Runnable {
        Log.i(TAG, "auto-stop after ${MAX_RING_MS}ms")
        stop()
    }

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    /**
     * Reads the per-user key, such as call_alert_mode_u1, first, then the global key, then
     * MODE_BOTH. If the login user ID can't be read or is blank, only the global key is used.
     */
    fun getAlertMode(context: Context): String {
        val prefs = context.getSharedPreferences("account_settings", Context.MODE_PRIVATE)
        val userId = kotlin.runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull()
        val uid = userId.orEmpty().trim()
        val perUserKey = if (uid.isNotBlank()) "${KEY_ALERT_MODE}_$uid" else KEY_ALERT_MODE
        return prefs.getString(perUserKey, null)
            ?: prefs.getString(KEY_ALERT_MODE, MODE_BOTH)
            ?: MODE_BOTH
    }

    /**
     * Writes only the per-user key while a user is logged in, so the global value stays as a
     * fallback for other users.
     */
    fun setAlertMode(context: Context, mode: String) {
        val prefs = context.getSharedPreferences("account_settings", Context.MODE_PRIVATE)
        val userId = kotlin.runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull()
        val uid = userId.orEmpty().trim()
        val perUserKey = if (uid.isNotBlank()) "${KEY_ALERT_MODE}_$uid" else KEY_ALERT_MODE
        prefs.edit().putString(perUserKey, mode).apply()
    }

    /**
     * A process name containing a colon marks a secondary app process; if the name can't be read,
     * the process counts as main.
     */
    private fun isMainProcess(context: Context): Boolean {
        val name = kotlin.runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                File("/proc/self/cmdline").readText().trim().trim(' ')
            }
        }.getOrNull() ?: return true
        return !name.contains(":")
    }

    @Synchronized
    fun start(context: Context) {
        if (!isMainProcess(context)) return
        // A second start while ringing or vibrating does nothing and does not reset the 40-second
        // timer.
        if (player != null || vibrator != null) return

        val app = context.applicationContext
        val mode = getAlertMode(app)
        // Any mode other than vibrate plays sound and any other than sound vibrates, so both and
        // an unrecognized value give both.
        val playSound = mode != MODE_VIBRATE
        val playVibration = mode != MODE_SOUND

        Log.i(TAG, "start mode=$mode sound=$playSound vibrate=$playVibration")

        if (playSound) {
            // created keeps the player reachable so a failure after construction can still release
            // it.
            var created: MediaPlayer? = null
            runCatching {
                val mediaPlayer = MediaPlayer().also { created = it }
                mediaPlayer.setDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/notif_call"))
                mediaPlayer.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                mediaPlayer.isLooping = true
                mediaPlayer.prepare()
                mediaPlayer.start()
                // Assigned only after start succeeds. A failed player is released here and never
                // kept, so stop has nothing to release for it.
                player = mediaPlayer
                Log.i(TAG, "ringtone started")
            }.onFailure { t ->
                runCatching { created?.release() }
                Log.e(TAG, "ringtone start failed", t)
            }
        }

        if (playVibration) {
            runCatching {
                val deviceVibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (deviceVibrator != null && deviceVibrator.hasVibrator()) {
                    vibrator = deviceVibrator
                    // Waits 0 ms, vibrates 700 ms, pauses 900 ms; repeat index 0 loops from the
                    // start until cancelled.
                    val pattern = longArrayOf(0L, 700L, 900L)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        deviceVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
                    } else {
                        @Suppress("DEPRECATION")
                        deviceVibrator.vibrate(pattern, 0)
                    }
                }
            }
        }

        // Removing first keeps at most one pending auto-stop.
        autoStopHandler.removeCallbacks(autoStopRunnable)
        autoStopHandler.postDelayed(autoStopRunnable, MAX_RING_MS)
    }

    @Synchronized
    fun isActive(): Boolean = player != null || vibrator != null

    @Synchronized
    fun stop() {
        autoStopHandler.removeCallbacks(autoStopRunnable)
        // Each step is wrapped so a throw from the player still lets release, cancel and the field
        // resets run. With nothing active, only the timer is cleared.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        runCatching { vibrator?.cancel() }
        vibrator = null
    }
}
