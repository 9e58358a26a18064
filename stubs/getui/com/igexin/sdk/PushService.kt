// Stand-in for the GeTui push SDK's background service (see PushManager.kt for why). With no
// push cloud it holds no connection; the app only declares a subclass of it.
package com.igexin.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class PushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
