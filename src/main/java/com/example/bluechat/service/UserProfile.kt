package com.example.bluechat.service

/**
 * 用户个人资料数据模型
 */
data class UserProfile(
    val userId: String,
    val nickname: String? = null,
    val faceUrl: String? = null,
    val signature: String? = null,
    val gender: Int? = null,
    val birth: Long? = null,
    val email: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
