package com.example.bluechat.ui.main

import android.widget.Toast
import androidx.fragment.app.FragmentActivity

/**
 * Shows a short retry-later toast for a failed update check, but only while the fragment is
 * attached.
 */
internal fun showUpdateCheckFailed(fragment: MeFragment, activity: FragmentActivity) {
    if (fragment.isAdded) {
        Toast.makeText(activity, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}
