/*
 * Reports an avatar upload failure by logging the message and showing a long toast, launched on
 * the main dispatcher so the toast is created on the UI thread whoever invokes it.
 */
package com.example.bluechat.ui.main

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AvatarUploadErrorHandler(
    private val fragment: MeFragment
) : (String) -> Unit {
    override fun invoke(errorMsg: String) {
        CoroutineScope(Dispatchers.Main).launch {
            // Does nothing when the fragment is detached or its binding is cleared, because
            // requireContext throws once the fragment is detached.
            if (fragment.isAdded && fragment._binding != null) {
                Log.e("MeFragment", "头像上传失败，不保存无效URI到缓存: $errorMsg")
                Toast.makeText(
                    fragment.requireContext(),
                    "头像上传失败，请检查网络后重试: $errorMsg",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
