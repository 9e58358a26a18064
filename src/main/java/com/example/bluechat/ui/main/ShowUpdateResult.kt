package com.example.bluechat.ui.main

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.example.bluechat.util.AppUpdateManager

/**
 * Runs only while the fragment is attached and the activity is not finishing. A higher remote code
 * hands off to AppUpdateManager, and an equal or lower code shows an up-to-date toast.
 */
internal fun showUpdateResult(fragment: MeFragment, activity: FragmentActivity, remoteCode: Int, localCode: Int) {
    if (!fragment.isAdded || activity.isFinishing) return
    if (remoteCode > localCode) {
        AppUpdateManager.checkUpdate(activity)
    } else {
        Toast.makeText(activity, "当前已是最新版本 v3.9.4", Toast.LENGTH_SHORT).show()
    }
}
