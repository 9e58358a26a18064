/*
 * Closes the progress dialog, then shows a toast about the failed media upload.
 */
package com.example.bluechat.ui.main

import android.app.ProgressDialog

suspend fun MomentsFragment.onUploadFailed(progressDialog: ProgressDialog) {
    progressDialog.dismiss()
    showToast("媒体上传失败，请检查网络后重试")
}
