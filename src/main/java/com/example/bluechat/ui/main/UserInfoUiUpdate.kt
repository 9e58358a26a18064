/*
 * Pushes one user's profile fields into the MeFragment views and loads the avatar with Glide. It
 * then mirrors the same values into profile_cache preferences under keys suffixed with the user
 * id. Because it sets views directly and calls requireContext, it belongs on the main thread while
 * the fragment is attached.
 */
package com.example.bluechat.ui.main

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.example.bluechat.R
import java.io.File

/**
 * 用户信息UI更新辅助 - 统一的UI刷新逻辑
 */
class UserInfoUiUpdate(
    private val fragment: MeFragment,
    private val userId: String,
    private val nickname: String?,
    private val rankText: String,
    private val region: String,
    private val signature: String,
    private val cachedAvatarPath: String?,
    private val normalizedFaceUrl: String?,
) : () -> Unit {

    override fun invoke() {
        // 更新用户ID显示
        fragment.binding.tvUserId.text = "ID：$userId"

        // 更新昵称显示
        fragment.binding.tvNickname.text = nickname?.takeIf { it.isNotBlank() }
            ?: userId

        fragment.binding.tvGender.text = rankText
        fragment.binding.tvRegion.text = region
        fragment.binding.tvSignature.text = signature

        Log.d("MeFragment", "UI 已更新 - 职级:$rankText, 地区:$region")

        fragment.binding.ivGenderIcon.setImageResource(R.drawable.ic_star_gold)

        // 头像显示：优先使用存在的本地路径，其次远程URL，最后占位图
        val rawAvatar = cachedAvatarPath
            ?.takeIf { it.startsWith("/") && File(it).exists() }
            ?: normalizedFaceUrl
            ?: cachedAvatarPath

        Log.d("MeFragment", "loadUserInfo 加载头像: $rawAvatar (local=$cachedAvatarPath, server=$normalizedFaceUrl)")

        // Example: a stored path that no longer exists and a null server URL leave rawAvatar as
        // that path, so Glide gets a missing File and falls back to the error placeholder. A
        // non-null value matching neither prefix is passed as a plain string.
        val model: Any = when {
            rawAvatar?.startsWith("http") == true -> rawAvatar
            rawAvatar?.startsWith("/") == true -> File(rawAvatar)
            rawAvatar != null -> rawAvatar
            else -> R.drawable.ic_avatar_placeholder
        }

        // The placeholder covers loading and error covers failure, so a bad path or URL still
        // shows the default avatar.
        Glide.with(fragment.binding.ivAvatar)
            .load(model)
            .centerCrop()
            .placeholder(R.drawable.ic_avatar_placeholder)
            .error(R.drawable.ic_avatar_placeholder)
            .into(fragment.binding.ivAvatar)

        // 写入本地缓存
        fragment.requireContext()
            .getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
            .edit()
            .putString("nickname_$userId", nickname)
            .putString("avatar_url_$userId", normalizedFaceUrl)
            .putString("rank_$userId", rankText)
            .putString("region_$userId", region)
            .putString("signature_$userId", signature)
            .apply()
    }
}
