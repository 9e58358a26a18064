/*
 * Counts started activities to publish BlueChatApplication.appInForeground, and resets the unlock
 * state when the app comes back from background. A stop that brings the count to zero sets the
 * background flag. The next start calls resetUnlockState and then clears that flag. Resume only
 * records the activity's simple class name with CrashReporter.
 */
package com.example.bluechat

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.example.bluechat.util.CrashReporter

class ForegroundLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities that are started and not yet stopped. It never drops below zero.
     */
    private var startedCount = 0
    private var wasInBackground = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        startedCount += 1
        val inForeground = startedCount > 0
        
        // APP从后台到前台时，重置解锁状态
        if (inForeground && wasInBackground) {
            Log.d("BlueChatApp", "APP从后台恢复到前台，重置解锁状态")
            BlueChatApplication.resetUnlockState()
            wasInBackground = false
        }
        
        BlueChatApplication.appInForeground = inForeground
    }

    override fun onActivityResumed(activity: Activity) {
        // 记录屏幕上下文用于崩溃上报
        val screenName = activity.javaClass.simpleName
        CrashReporter.recordScreen(screenName)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so an unmatched stop cannot make the count negative. For example, a
        // count of 1 goes to 0, which flags the app as in background.
        startedCount = (startedCount - 1).coerceAtLeast(0)
        val inForeground = startedCount > 0
        
        // APP进入后台
        if (!inForeground && !wasInBackground) {
            Log.d("BlueChatApp", "APP进入后台")
            wasInBackground = true
        }
        
        BlueChatApplication.appInForeground = inForeground
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
