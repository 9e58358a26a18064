/*
 * Ends the signed-in session on screen: stops the keep-alive service, then opens LoginActivity
 * with force_login set and finishes the current activity.
 */
package com.example.bluechat.ui.main

import android.content.Intent
import com.example.bluechat.im.ImKeepAliveService
import com.example.bluechat.ui.auth.LoginActivity

/**
 * 登录页重定向器 - MeFragment 中登出时调用
 */
class LoginRedirect(private val fragment: MeFragment) : () -> Unit {
    override fun invoke() {
        val ctx = fragment.requireContext().applicationContext
        // 停止前台保活服务
        ImKeepAliveService.stop(ctx)
        
        val intent = Intent(fragment.requireContext(), LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK discards the existing back stack, so Back cannot return to the
        // screens that were open before logout.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("force_login", true)
        fragment.startActivity(intent)
        fragment.requireActivity().finish()
    }
}
