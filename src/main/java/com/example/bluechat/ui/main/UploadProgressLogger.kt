/*
 * Logs each upload progress value as a debug line ending in a percent sign.
 */
package com.example.bluechat.ui.main

import android.util.Log

private object UploadProgressLogger : (Int) -> Unit {
    override fun invoke(progress: Int) {
        Log.d("MeFragment", "上传进度: $progress%")
    }
}
