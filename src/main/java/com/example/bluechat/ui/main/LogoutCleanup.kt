/*
 * Runs logout in a fixed order: clears user caches on the IO dispatcher, resets call signaling and
 * IM sync state, blanks the global chat flags, and only then redirects to login.
 */
package com.example.bluechat.ui.main

import com.example.bluechat.BlueChatApplication
import com.example.bluechat.im.VideoCallSignalingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 登出清理辅助 - 完整的登出流程
 */
class LogoutCleanup(private val fragment: MeFragment) {

    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            UserCacheClearer(fragment).invoke()
        }

        // 重置视频通话信令状态
        runCatching { VideoCallSignalingManager.reset() }

        // 重置 IM 同步状态
        runCatching { BlueChatApplication.resetImSyncState() }

        // 重置所有全局状态标志
        BlueChatApplication.currentChatConversationAliases = emptySet()
        BlueChatApplication.currentChatConversationId = ""
        BlueChatApplication.currentChatPeerUserId = ""
        BlueChatApplication.currentChatGroupId = ""
        BlueChatApplication.inConversationList = false
        BlueChatApplication.isAppUnlocked = false

        fragment.withUi {
            LoginRedirect(fragment).invoke()
        }
    }
}
