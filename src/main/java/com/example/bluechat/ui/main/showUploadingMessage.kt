/*
 * Sets the progress dialog's text to an uploading message; it does not show the dialog.
 */
package com.example.bluechat.ui.main

import android.app.ProgressDialog

suspend fun showUploadingMessage(progressDialog: ProgressDialog) {
    progressDialog.setMessage("正在上传媒体文件...")
}
