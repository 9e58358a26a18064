/*
 * Passes a newly entered signature to the fragment's updateUserInfoEx under the signature key.
 */
package com.example.bluechat.ui.main

/**
 * 个性签名变更监听器 - MeFragment 中设置签名时更新UI
 */
class SignatureUpdateListener(private val fragment: MeFragment) : (String) -> Unit {
    override fun invoke(newValue: String) {
        fragment.updateUserInfoEx("signature", newValue)
    }
}
