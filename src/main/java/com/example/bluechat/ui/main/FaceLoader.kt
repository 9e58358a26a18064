/*
 * Callback that shows a user's face URL in a conversation row's avatar, ignoring blank URLs and
 * rows whose avatar tag no longer equals uid.
 */
package com.example.bluechat.ui.main

import com.bumptech.glide.Glide
import com.example.bluechat.R

internal class FaceLoader(
 private val viewHolder: ConversationListAdapter.ConversationViewHolder,
 private val uid: String,
) : (String?) -> Unit {
 override fun invoke(url: String?) {
  if (url.isNullOrBlank()) return
  // The holder may have been rebound to another conversation meanwhile
  if (viewHolder.binding.ivAvatar.tag?.toString().orEmpty() != uid) return
  // Posting runs the Glide load on the view's UI thread, whatever thread delivered the URL.
  viewHolder.binding.ivAvatar.post {
   Glide.with(viewHolder.binding.ivAvatar).load(url)
    .centerCrop()
    .placeholder(R.drawable.ic_avatar_placeholder)
    .error(R.drawable.ic_avatar_placeholder)
    .into(viewHolder.binding.ivAvatar)
  }
 }
}
