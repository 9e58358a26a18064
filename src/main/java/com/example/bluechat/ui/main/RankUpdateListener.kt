/*
 * Forwards a newly chosen rank value to the fragment under the rank key.
 */
package com.example.bluechat.ui.main

/**
 * 职级变更监听器 - MeFragment 中设置职级时更新UI
 */
class RankUpdateListener(private val fragment: MeFragment) : (String) -> Unit {
    override fun invoke(newValue: String) {
        fragment.updateUserInfoEx("rank", newValue)
    }
}
