/*
 * Shows a short toast saying the server address is not configured.
 */
package com.example.bluechat.ui.main

import androidx.fragment.app.FragmentActivity

internal fun showServerNotConfiguredToast(activity: FragmentActivity) {
    android.widget.Toast.makeText(
        activity,
        "服务器地址未配置",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
