/*
 * Closes the progress dialog, then reports the media-processing failure in a toast.
 */
package com.example.bluechat.ui.main

import android.app.ProgressDialog

suspend fun MomentsFragment.onMediaProcessFailed(progressDialog: ProgressDialog) {
    progressDialog.dismiss()
    showToast("媒体文件处理失败")
}
