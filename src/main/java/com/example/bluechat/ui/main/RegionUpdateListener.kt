/*
 * Forwards a newly chosen region value to the fragment under the region key.
 */
package com.example.bluechat.ui.main

/**
 * 地区变更监听器 - MeFragment 中设置地区时更新UI
 */
class RegionUpdateListener(private val fragment: MeFragment) : (String) -> Unit {
    override fun invoke(newValue: String) {
        fragment.updateUserInfoEx("region", newValue)
    }
}
