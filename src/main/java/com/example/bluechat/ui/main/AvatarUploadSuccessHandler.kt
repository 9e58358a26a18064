/*
 * Forwards a successful upload URL, together with the user id and context fixed at construction,
 * to the fragment's onAvatarUploaded on the main dispatcher.
 */
package com.example.bluechat.ui.main

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AvatarUploadSuccessHandler(
    private val fragment: MeFragment,
    private val userId: String,
    private val context: Context
) : (String) -> Unit {
    override fun invoke(uploadedUrl: String) {
        CoroutineScope(Dispatchers.Main).launch {
            fragment.onAvatarUploaded(uploadedUrl, userId, context)
        }
    }
}
