/*
 * Callback that shows a generated group avatar file in a conversation row, ignoring a blank path
 * or a row whose avatar tag is no longer gid.
 */
package com.example.bluechat.ui.main

import com.bumptech.glide.Glide
import com.example.bluechat.R

import java.io.File

internal class GroupAvatarLoader(
    private val viewHolder: ConversationListAdapter.ConversationViewHolder,
    private val gid: String,
) : (String?) -> Unit {
    override fun invoke(path: String?) {
        if (path.isNullOrBlank()) return
        // The holder may have been rebound to another conversation meanwhile
        if (viewHolder.binding.ivAvatar.tag?.toString().orEmpty() != gid) return
        // Posted so the load from the local file runs on the view's UI thread even when the path
        // came from a background task.
        viewHolder.binding.ivAvatar.post {
            Glide.with(viewHolder.binding.ivAvatar)
                .load(File(path))
                .centerCrop()
                .placeholder(R.drawable.ic_avatar_placeholder)
                .error(R.drawable.ic_avatar_placeholder)
                .into(viewHolder.binding.ivAvatar)
        }
    }
}
