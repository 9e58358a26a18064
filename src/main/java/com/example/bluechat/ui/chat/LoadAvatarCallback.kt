/*
 * Function object that receives a face URL and shows it in one avatar ImageView for a given
 * sender. Invalid URLs are dropped through validFaceUrl. Loading is posted to the view, and runs
 * only if the view is still tagged with the same sender.
 */
package com.example.bluechat.ui.chat

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.example.bluechat.R
import java.io.File

internal class LoadAvatarCallback(private val senderId: String, private val imageView: ImageView) : (String) -> Unit {
    override fun invoke(faceUrl: String) {
        val url = ChatMessageAdapter.validFaceUrl(faceUrl) ?: return
        imageView.post {
            // A recycled view may have been rebound to another sender before this runs. The tag
            // check keeps a late URL from replacing that avatar.
            if (imageView.getTag(R.id.tag_avatar_sender) == senderId) {
                // 以 / 开头的按本地文件加载
                val model = if (url.startsWith("/")) File(url) else url
                Glide.with(imageView).load(model).centerCrop()
                    .placeholder(R.drawable.ic_avatar_placeholder)
                    .error(R.drawable.ic_avatar_placeholder)
                    .into(imageView)
            }
        }
    }
}
