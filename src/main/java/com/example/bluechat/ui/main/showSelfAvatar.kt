/*
 * Loads the given URL into the profile avatar, centre-cropped, with a placeholder while loading
 * and on error.
 */
package com.example.bluechat.ui.main

import com.bumptech.glide.Glide
import com.example.bluechat.R

suspend fun MomentsFragment.showSelfAvatar(fetchedUrl: String) {
    // Does nothing when the binding is null.
    val b = _binding ?: return
    Glide.with(b.ivProfileAvatar)
        .load(fetchedUrl)
        .centerCrop()
        .placeholder(R.drawable.ic_avatar_placeholder)
        .error(R.drawable.ic_avatar_placeholder)
        .into(b.ivProfileAvatar)
}
