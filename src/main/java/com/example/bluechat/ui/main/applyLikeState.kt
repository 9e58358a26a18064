/*
 * Shows a row's like state by switching the like button's icon and tint colour together.
 */
package com.example.bluechat.ui.main

import com.example.bluechat.R

suspend fun MomentsFragment.MomentsAdapter.VH.applyLikeState(liked: Boolean) {
    binding.likeButton.setImageResource(
        if (liked) R.drawable.ic_heart_filled else R.drawable.ic_heart
    )
    binding.likeButton.setColorFilter(
        itemView.context.getColor(
            if (liked) R.color.red_600 else R.color.gray_500
        )
    )
}
